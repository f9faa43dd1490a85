/*
 * Completes a row-removal animation in a CareCarFragment. When the animation ends, it removes the
 * item at the stored position from the adapter. It then refreshes the list, decrements totalCount
 * and rebuilds the header label from the Title argument, " : 총 ", the formatted count and "대".
 */
package app.mitavo;

import android.view.View;
import android.view.animation.Animation;

import app.json.ViewUtils;

import java.text.NumberFormat;

public class DeleteAnimationListener implements Animation.AnimationListener
{
    public final CareCarFragment fragment;
    public final View view;
    public final int position;

    public DeleteAnimationListener(CareCarFragment fragment, View view, int position)
    {
        this.fragment = fragment;
        this.view = view;
        this.position = position;
    }

    @Override
    public void onAnimationStart(Animation animation) { }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        // Detaches the finished animation from the row view before the adapter rebinds its rows.
        view.clearAnimation();
        fragment.carAdapter.items.remove(position);
        fragment.carAdapter.notifyDataSetChanged();
        fragment.totalCount--;
        // The default-locale number format groups digits, so a count of 1234 is shown as "1,234"
        // in an English or Korean locale.
        NumberFormat currencyFormat = NumberFormat.getNumberInstance();
        StringBuilder labelBuffer = new StringBuilder();
        ViewUtils.appendBundleString(fragment.args, "Title", labelBuffer, " : 총 ");
        String labelText = ViewUtils.appendFormattedLong(currencyFormat, fragment.totalCount, labelBuffer, "대");
        fragment.carNameText.setText(labelText);
    }

    @Override
    public void onAnimationRepeat(Animation animation) { }
}
