/*
 * Opens a single-choice skin dialog built on the keyboard, lists the items with currentIndex[0]
 * checked, and passes the pick to ThemeChoiceListener.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;

import java.util.List;

class ThemePickerListener implements View.OnClickListener
{
    final Button button;
    /**
     * The one-element arrays act as shared mutable cells: currentIndex is only read here as the
     * preselected item, and the choice is written to selection, which the caller also holds.
     */
    final int[] currentIndex;
    final List list;
    final SoftKeyboard keyboard;
    final int[] selection;

    ThemePickerListener(SoftKeyboard keyboard, List list, int[] currentIndex, Button button, int[] selection)
    {
        this.keyboard = keyboard;
        this.list = list;
        this.currentIndex = currentIndex;
        this.button = button;
        this.selection = selection;
    }

    public void onClick(View v)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.keyboard);
        builder.setTitle("스킨 선택");
        builder.setSingleChoiceItems((CharSequence[]) this.list.toArray(new CharSequence[0]), this.currentIndex[0], new ThemeChoiceListener(this));
        this.keyboard.inputMethodHelper.showDialog(builder.create());
    }
}
