/* Stand-in for Glide's Priority (see Glide.java); the stand-in loads every request alike. */
package com.bumptech.glide;

public enum Priority {
    IMMEDIATE, HIGH, NORMAL, LOW
}
