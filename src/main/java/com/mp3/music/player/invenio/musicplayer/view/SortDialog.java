/*
 * Shows a sort dialog with three criterion radio buttons (alphabet, date, size) and six direction
 * icons, and passes the chosen mode to a MyAdapter when OK is pressed. The constructor turns the
 * current 1-based sort mode into a checked radio button and a highlighted icon. Taps on either
 * control go through onClick(View), which keeps one radio button and one icon selected together.
 * The OK handler turns the highlighted icon back into a mode number and refreshes the adapter only
 * if the mode changed, then dismiss() drops the view, adapter and dialog.
 */
package com.mp3.music.player.invenio.musicplayer.view;

import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mp3.music.player.invenio.CustomStringActivity;
import com.mp3.music.player.invenio.R;
import com.mp3.music.player.invenio.RingtoneApplication;
import com.mp3.music.player.invenio.musicplayer.adapters.MyAdapter;

public class SortDialog implements DialogInterface.OnClickListener, View.OnClickListener {
    /**
     * Zero-based index of the starting mode in sortModesBtnIds; it sets the first highlighted
     * icon, and on OK it shows whether the mode changed.
     */
    private final int BASE_POSITION;
    private final int[] radioButtonsIds = {R.id.rb_sort_alp, R.id.rb_sort_data, R.id.rb_sort_size};
    /**
     * Index i here is sort mode i+1: modes 1-3 are alphabet ascending, date descending and size
     * descending, and modes 4-6 reverse those directions. The constructor's switch and the OK
     * handler both rely on this order.
     */
    private final int[] sortModesBtnIds = {R.id.alp_asc, R.id.data_desc, R.id.size_desc, R.id.alp_desc, R.id.data_asc, R.id.size_asc};
    private View view;
    private int selectedSortModeBtnId = 0;
    private int selectedRadioButtonID = 0;
    private MyAdapter adapter;
    private AlertDialog dialog;

    public SortDialog(CustomStringActivity context, MyAdapter adapter, int defSortMode) {
        super();
        // defSortMode must be 1 to 6, because BASE_POSITION indexes sortModesBtnIds directly
        // further down.
        BASE_POSITION = defSortMode - 1;
        this.adapter = adapter;
        String[] radioButtonsText = {context.getCustomString(R.string.alphabet_sort), context.getCustomString(R.string.date_sort), context.getCustomString(R.string.sort_size)};

        view = LayoutInflater.from(context).inflate(R.layout.sort_dialog_layout, null);

        for (int i = 0; i < radioButtonsIds.length; i++)
            ((RadioButton) view.findViewById(radioButtonsIds[i])).setText(radioButtonsText[i]);

        // Modes n and n+3 share a criterion, so each pair checks the same radio button; for
        // example, mode 2 or mode 5 checks the date button.
        switch (defSortMode) {
            case 1:
            case 4:
                selectedRadioButtonID = radioButtonsIds[0];
                break;
            case 2:
            case 5:
                selectedRadioButtonID = radioButtonsIds[1];
                break;
            case 3:
            case 6:
                selectedRadioButtonID = radioButtonsIds[2];
                break;
        }

        for (int id : sortModesBtnIds) {
            // mutate() gives this ImageView its own drawable state, so the tint does not spread to
            // other views that load the same drawable resource.
            Drawable drawable = ((ImageView) view.findViewById(id)).getDrawable().mutate();
            DrawableCompat.setTint(drawable, RingtoneApplication.getApplicationInstance().getColorScheme().getSecondaryTextColor());
        }

        ((RadioButton) view.findViewById(selectedRadioButtonID)).setChecked(true);

        // Example: defSortMode 2 gives BASE_POSITION 1, so data_desc gets the accent background
        // and the app-bar tint.
        selectedSortModeBtnId = sortModesBtnIds[BASE_POSITION];
        ImageView imageView = view.findViewById(selectedSortModeBtnId);
        imageView.setBackgroundColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
        Drawable drawable = imageView.getDrawable().mutate();
        DrawableCompat.setTint(drawable, RingtoneApplication.getApplicationInstance().getColorScheme().getAppBarTextColor());

        for (int id : radioButtonsIds) view.findViewById(id).setOnClickListener(this);

        for (int id : sortModesBtnIds) view.findViewById(id).setOnClickListener(this);

        dialog = new AlertDialog.Builder(context)
                .setTitle(context.getCustomString(R.string.sort_by))
                .setView(view)
                .setNegativeButton(context.getCustomString(R.string.button_cancel), this)
                .setCancelable(true)
                .setPositiveButton(context.getCustomString(R.string.button_ok), this)
                .show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {

            case DialogInterface.BUTTON_POSITIVE:
                int newSortMode = 0;
                // Finds the index of the highlighted icon; by the mapping above, that index is the
                // new mode minus one.
                for (; newSortMode < sortModesBtnIds.length; newSortMode++)
                    if (selectedSortModeBtnId == sortModesBtnIds[newSortMode]) break;
                // The pre-increment turns the index back into a 1-based mode, so choosing size_asc
                // gives index 5 and mode 6. Picking the starting mode again skips the refresh.
                if (newSortMode != BASE_POSITION) adapter.refreshAdapter(null, -10, ++newSortMode, "0.44434");
                dismiss();
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                dismiss();
                break;
        }
    }

    /**
     * After dismissing, the fields are cleared so the dialog no longer holds the inflated view or
     * the adapter.
     */
    private void dismiss() {
        this.dialog.dismiss();
        dialog = null;
        view = null;
        adapter = null;
    }

    @Override
    public void onClick(View v) {
        // Tapping the radio button or icon that is already selected changes nothing, so the
        // current direction is kept rather than reset to the criterion's default.
        if (v.getId() == selectedRadioButtonID || v.getId() == selectedSortModeBtnId) return;
        switch (v.getId()) {
            // A radio button tap selects its criterion with a default direction: alphabet
            // ascending, date and size descending.
            case R.id.rb_sort_alp:
                processWithRadioButton(v.getId(), R.id.alp_asc);
                break;
            case R.id.rb_sort_data:
                processWithRadioButton(v.getId(), R.id.data_desc);
                break;
            case R.id.rb_sort_size:
                processWithRadioButton(v.getId(), R.id.size_desc);
                break;
            // An icon tap also checks the radio button of its criterion, which keeps the two
            // selections consistent.
            case R.id.alp_asc:
            case R.id.alp_desc:
                processWithRadioButton(R.id.rb_sort_alp, v.getId());
                break;
            case R.id.data_asc:
            case R.id.data_desc:
                processWithRadioButton(R.id.rb_sort_data, v.getId());
                break;
            case R.id.size_asc:
            case R.id.size_desc:
                processWithRadioButton(R.id.rb_sort_size, v.getId());
                break;
        }
    }

    private void processWithRadioButton(int radioButtonID, int ascOrDescID) {
        ((RadioButton) view.findViewById(selectedRadioButtonID)).setChecked(false);

        selectedRadioButtonID = radioButtonID;

        ((RadioButton) view.findViewById(radioButtonID)).setChecked(true);

        // The old icon is unhighlighted before selectedSortModeBtnId is overwritten; in the other
        // order its id would be lost and two icons would stay highlighted.
        unselectImageView(selectedSortModeBtnId);

        selectedSortModeBtnId = ascOrDescID;

        selectImageView(ascOrDescID);
    }
    private void selectImageView(@IdRes int id){
        ImageView imageView = view.findViewById(id);
        imageView.setBackgroundColor(RingtoneApplication.getApplicationInstance().getColorScheme().getAccentColor());
        Drawable drawable = imageView.getDrawable().mutate();
        DrawableCompat.setTint(drawable, RingtoneApplication.getApplicationInstance().getColorScheme().getAppBarTextColor());
    }
    private void unselectImageView(@IdRes int id){
        ImageView imageView = view.findViewById(id);
        imageView.setBackgroundColor(ContextCompat.getColor(RingtoneApplication.getApplicationInstance(), android.R.color.transparent));
        Drawable drawable = imageView.getDrawable();
        DrawableCompat.setTint(drawable, RingtoneApplication.getApplicationInstance().getColorScheme().getSecondaryTextColor());
    }
}
