/*
 * Builds the tiles of a dynamic menu grid. The first cell is a large tile two columns wide and two
 * rows tall, and every other cell is a square whose side comes from the screen width. getView
 * picks one of four layouts by position and by the cell's menuSeq and etcImageUrl. It keeps a
 * ViewHolder in the view's tag, colors the button from the lock and color flags, and then lets
 * ViewHolder.updateItem fill in text and icons. Grid slots that the large tile covers are made
 * invisible.
 */
package app.menu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.UiUtils;

import com.syvanor.mcarman.R;

import com.bumptech.glide.RequestManager;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;

import java.util.List;

public class MenuGridAdapter extends BaseDynamicGridAdapter {
    /**
     * Glide request manager used by updateItem to load remote images for cells without an icon
     * name.
     */
    public RequestManager imageRequests;

    /**
     * Loaded once in the constructor and shared by every holder for tile titles.
     */
    public Typeface typeface;

    /**
     * Pixel sizes computed in the constructor; itemWidth is the side of one square tile.
     */
    public int columnCount = 0;
    public int itemWidth = 0;
    public int horizontalSpacing = 0;
    public int verticalSpacing = 0;
    public int padding = 0;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        LinearLayout linearLayout;
        AbsListView.LayoutParams layoutParams;

        // No view to recycle, so a layout is chosen: the top layout at position 0, then blank for
        // an empty menuSeq, then the remote-image layout when etcImageUrl is set, else the
        // standard tile.
        if (convertView == null) {
            if (position == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenutop, parent, false);

                // The top tile spans two columns and two rows, including the spacing between them:
                // with itemWidth 256 and 8 px spacing it is 520 px on each side.
                layoutParams = new AbsListView.LayoutParams(itemWidth * 2 + horizontalSpacing, itemWidth * 2 + verticalSpacing);
                convertView.setLayoutParams(layoutParams);
            } else if (((MenuCell) getItem(position)).menuSeq.matches("")) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenublank, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
                convertView.setLayoutParams(layoutParams);
            } else if (!((MenuCell) getItem(position)).etcImageUrl.matches("")) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenuetc, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
                convertView.setLayoutParams(layoutParams);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenu, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
                convertView.setLayoutParams(layoutParams);
            }

            MenuCell item = (MenuCell) getItem(position);

            holder = new ViewHolder(position, item, convertView);

            // The holder constructor only looks up child views, so the position is stored here;
            // updateItem reads it to tell the top tile apart.
            holder.position = position;

            convertView.setTag(holder);

        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && ((ViewHolder) convertView.getTag()).position == position) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            if (position == 0) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenutop, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth * 2 + horizontalSpacing, itemWidth * 2 + verticalSpacing);
                convertView.setLayoutParams(layoutParams);
            } else if (((MenuCell) getItem(position)).menuSeq.matches("")) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenublank, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
                convertView.setLayoutParams(layoutParams);
            } else if (!((MenuCell) getItem(position)).etcImageUrl.matches("")) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenuetc, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
                convertView.setLayoutParams(layoutParams);
            } else {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.mn_mainmenu, parent, false);

                layoutParams = new AbsListView.LayoutParams(itemWidth, itemWidth);
                convertView.setLayoutParams(layoutParams);
            }

            MenuCell item = (MenuCell) getItem(position);

            holder = new ViewHolder(position, item, convertView);

            holder.position = position;

            convertView.setTag(holder);
        }

        // Styling for ordinary tiles; position 0 and blank cells take the last branch.
        if (position != 0 && !((MenuCell) getItem(position)).menuSeq.matches("")) {
            // matches("Y") needs the whole string to be exactly "Y".
            if (((MenuCell) getItem(position)).lockYn.matches("Y")) {
                holder.buttonFrame.setBackgroundResource(R.drawable.btn_mainwhite);

                // parseColor reads eight hex digits as alpha followed by RGB, so a partly
                // transparent overlay sits over the locked tile.
                holder.disabledOverlay.setBackgroundColor(Color.parseColor("#60E0E0E0"));

                holder.titleText.setTextColor(Color.parseColor("#666666"));

                holder.line3Text.setTextColor(Color.parseColor("#A0A0A0"));
            } else if (((MenuCell) getItem(position)).colorYn.matches("Y")) {
                String colorName = ((MenuCell) getItem(position)).menuColorText;
                DrawerMenuItem[] menus = UiUtils.menus;
                // map the color name to its button background, white if unknown
                int background = R.drawable.btn_mainwhite;
                if (colorName.matches("Red")) {
                    background = R.drawable.btn_mainred;
                } else if (colorName.matches("Pink")) {
                    background = R.drawable.btn_mainpink;
                } else if (colorName.matches("Purple")) {
                    background = R.drawable.btn_mainpurple;
                } else if (colorName.matches("Deep Purple")) {
                    background = R.drawable.btn_maindeeppurple;
                } else if (colorName.matches("Indigo")) {
                    background = R.drawable.btn_mainindigo;
                } else if (colorName.matches("Blue")) {
                    background = R.drawable.btn_mainblue;
                } else if (colorName.matches("Light Blue")) {
                    background = R.drawable.btn_mainlightblue;
                } else if (colorName.matches("Cyan")) {
                    background = R.drawable.btn_maincyan;
                } else if (colorName.matches("Teal")) {
                    background = R.drawable.btn_mainteal;
                } else if (colorName.matches("Green")) {
                    background = R.drawable.btn_maingreen;
                } else if (colorName.matches("Light Green")) {
                    background = R.drawable.btn_mainlightgreen;
                } else if (colorName.matches("Lime")) {
                    background = R.drawable.btn_mainlime;
                } else if (colorName.matches("Yellow")) {
                    background = R.drawable.btn_mainyellow;
                } else if (colorName.matches("Amber")) {
                    background = R.drawable.btn_mainamber;
                } else if (colorName.matches("Orange")) {
                    background = R.drawable.btn_mainorange;
                } else if (colorName.matches("Deep ?Orange")) {
                    background = R.drawable.btn_maindeeporange;
                } else if (colorName.matches("Brown")) {
                    background = R.drawable.btn_mainbrown;
                } else if (colorName.matches("Gray")) {
                    background = R.drawable.btn_maingray;
                } else if (colorName.matches("Blue Gray")) {
                    background = R.drawable.btn_mainbluegray;
                } else if (colorName.matches("Light Gray")) {
                    background = R.drawable.btn_mainlightgray;
                }
                holder.buttonFrame.setBackgroundResource(background);

                holder.disabledOverlay.setBackgroundColor(Color.TRANSPARENT);

                holder.titleText.setTextColor(Color.parseColor("#EEEEEE"));

                holder.line3Text.setTextColor(Color.parseColor("#FFFFFF"));
            } else {
                // Tiles with a remote image only reset the button and overlay; their text colors
                // are left as inflated.
                if (!((MenuCell) getItem(position)).etcImageUrl.matches("")) {
                    holder.buttonFrame.setBackgroundResource(R.drawable.btn_mainwhite);

                    holder.disabledOverlay.setBackgroundColor(Color.TRANSPARENT);
                } else {
                    holder.buttonFrame.setBackgroundResource(R.drawable.btn_mainwhite);

                    holder.disabledOverlay.setBackgroundColor(Color.TRANSPARENT);

                    holder.titleText.setTextColor(Color.parseColor("#666666"));

                    holder.line3Text.setTextColor(Color.parseColor("#A0A0A0"));
                }
            }
        } else {
            // For position 0, updateItem runs afterwards and may replace this background with the
            // tile's own color.
            holder.buttonFrame.setBackgroundResource(R.drawable.btn_mainwhite);

            holder.disabledOverlay.setBackgroundColor(Color.TRANSPARENT);
        }

        // Runs after the styling above, so the top tile's color in updateItem wins.
        holder.updateItem(getItem(position));

        // Hides the slots the top tile overlaps: with 4 columns it covers positions 0, 1, 4 and 5,
        // so 1, 4 and 5 are made invisible. Each layout root must be a LinearLayout, or the cast
        // throws.
        if (position == 1 || position == columnCount || position == columnCount + 1) {
            ((LinearLayout) convertView).setVisibility(View.INVISIBLE);
        } else {
            ((LinearLayout) convertView).setVisibility(View.VISIBLE);
            // Icon-less cells, both blank and remote-image ones, are made non-clickable,
            // non-focusable and disabled.
            if (((MenuCell) getItem(position)).menuIcon.matches("")) {
                linearLayout = (LinearLayout) convertView;

                linearLayout.setVisibility(View.VISIBLE);
                linearLayout.setClickable(false);
                linearLayout.setFocusableInTouchMode(false);
                linearLayout.setEnabled(false);
                linearLayout.setFocusable(false);
            }
        }

        return convertView;
    }

    /**
     * columnCount must be positive, since the tile width is divided by it.
     */
    public MenuGridAdapter(Context context, List<?> menuCells, int columnCount, RequestManager imageRequests) {
        super(context, menuCells, columnCount);
        this.columnCount = columnCount;

        itemWidth = context.getResources().getDisplayMetrics().widthPixels;
        horizontalSpacing = context.getResources().getDimensionPixelSize(R.dimen.dgv_horizontalSpacing);
        verticalSpacing = context.getResources().getDimensionPixelSize(R.dimen.dgv_verticalSpacing);
        padding = context.getResources().getDimensionPixelSize(R.dimen.dgv_padding);

        // Screen width minus both side paddings and the gaps between columns, split evenly: 1080
        // px, 16 px padding, 8 px spacing and 4 columns give (1080 - 32 - 24) / 4 = 256. Integer
        // division drops any remainder.
        itemWidth = (itemWidth - padding * 2 - horizontalSpacing * (columnCount - 1)) / columnCount;

        typeface = Typeface.createFromAsset(context.getResources().getAssets(), "fonts/NanumGothicBold.ttf");
        this.imageRequests = imageRequests;
    }

    /**
     * Holds the child views of one tile. Each layout may lack some ids, in which case the matching
     * field is null.
     */
    public class ViewHolder {
        public int position;

        public FrameLayout buttonFrame;
        public TextView titleText;
        public TextView subtitleText;

        public ImageView iconImage;
        public ImageView lockImage;
        public TextView line1Text;
        public TextView line2Text;
        public TextView line3Text;

        public ImageView disabledOverlay;

        /**
         * Only looks up child views by id; getView sets the position afterwards.
         */
        public ViewHolder(int position, Object item, View view) {
            buttonFrame = view.findViewById(R.id.menu_button);
            titleText = view.findViewById(R.id.menu_title);
            subtitleText = view.findViewById(R.id.menu_subtitle);
            iconImage = view.findViewById(R.id.menu_icon);
            lockImage = view.findViewById(R.id.menu_iconlock);
            line1Text = view.findViewById(R.id.menu_line1);
            line2Text = view.findViewById(R.id.menu_line2);
            line3Text = view.findViewById(R.id.menu_line3);

            disabledOverlay = view.findViewById(R.id.menu_buttondisable);
        }

        /**
         * Fills a tile from a MenuCell. A cell with no icon name shows only its remote image, if
         * one is set, and gets no title.
         */
        public void updateItem(Object item) {
            MenuCell menuCell = (MenuCell) item;

            if (menuCell.menuIcon.matches("")) {
                // cells without an icon show their remote image, if any
                if (!menuCell.etcImageUrl.matches("")) {
                    imageRequests.load(menuCell.etcImageUrl).into(iconImage);
                }
            } else {
                titleText.setText(menuCell.menuTitle);

                titleText.setTypeface(typeface);

                if (position == 0) {
                    if (menuCell.menuColor.matches("")) {
                        buttonFrame.setBackgroundResource(R.drawable.btn_green);
                    } else {
                        // menuColor must be a color string that parseColor accepts, such as
                        // "#RRGGBB", or it throws.
                        buttonFrame.setBackgroundColor(Color.parseColor(menuCell.menuColor));
                    }

                    // The top tile uses the "_m" variant of the icon name. getIdentifier returns 0
                    // when no drawable has that name.
                    int resource = getContext().getResources().getIdentifier(menuCell.menuIcon + "_m", "drawable", getContext().getPackageName());
                    iconImage.setImageResource(resource);

                    if (menuCell.lockYn.matches("Y")) {
                        resource = getContext().getResources().getIdentifier("ic_action_secure_m", "drawable", getContext().getPackageName());
                        lockImage.setImageResource(resource);

                        // A locked top tile shows the lock icon in place of its two text lines.
                        line1Text.setText("");
                        line2Text.setText("");
                    } else {
                        // Resource 0 clears any lock icon left from an earlier binding of this
                        // view.
                        lockImage.setImageResource(0);

                        line1Text.setText(menuCell.menuLine1);
                        line2Text.setText(menuCell.menuLine2);
                    }

                    subtitleText.setText(menuCell.menuSubTitle);
                } else {
                    // Other tiles use the plain icon name and show only the third text line.
                    int resource = getContext().getResources().getIdentifier(menuCell.menuIcon, "drawable", getContext().getPackageName());
                    iconImage.setImageResource(resource);

                    if (menuCell.lockYn.matches("Y")) {
                        resource = getContext().getResources().getIdentifier("ic_action_secure", "drawable", getContext().getPackageName());
                        lockImage.setImageResource(resource);
                    } else {
                        lockImage.setImageResource(0);
                    }

                    line3Text.setText(menuCell.menuLine3);
                }
            }
        }
    }
}
