/*
 * Handles a pick in the skin dialog: shows the chosen name on the picker's button, stores its
 * index in the shared selection array, and closes the dialog.
 */
package com.galreVan.galreVanKeyboard_dinki;

import android.content.DialogInterface;

class ThemeChoiceListener implements DialogInterface.OnClickListener
{
    final ThemePickerListener picker;

    ThemeChoiceListener(ThemePickerListener picker)
    {
        this.picker = picker;
    }

    public void onClick(DialogInterface dialog, int which)
    {
        this.picker.button.setText((CharSequence) this.picker.list.get(which));
        this.picker.selection[0] = which;
        dialog.dismiss();
    }
}
