package tech.velreto.tpdirect.api;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import tech.velreto.tpdirect.model.TPDStatus;

/**
 * Card form view: four entries, in this order, for the card number, the due month ("02"), the due
 * year ("17") and the CCV. TPDCard.setup reads them when a prime is asked for.
 */
public class TPDForm extends LinearLayout {
    private EditText cardNumberEntry;
    private EditText dueMonthEntry;
    private EditText dueYearEntry;
    private EditText ccvEntry;

    /**
     * Every change to an entry validates the whole form again, so TPDStatus always tells whether
     * the current entries may be sent for a prime.
     */
    private TextWatcher entryWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateStatus();
        }
    };

    public TPDForm(Context context) {
        this(context, null);
    }

    public TPDForm(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        cardNumberEntry = addEntry(context, "Card number");
        dueMonthEntry = addEntry(context, "MM");
        dueYearEntry = addEntry(context, "YY");
        ccvEntry = addEntry(context, "CCV");

        // A new form starts empty, so it also resets what an earlier form left in TPDStatus.
        updateStatus();
    }

    private EditText addEntry(Context context, String hint) {
        EditText entry = new EditText(context);
        entry.setHint(hint);
        entry.setInputType(InputType.TYPE_CLASS_NUMBER);
        entry.addTextChangedListener(entryWatcher);
        addView(entry);
        return entry;
    }

    /**
     * The prime can be asked for only when the card number, the due date and the CCV (3 digits,
     * 4 for American Express) all pass TPDCard.validate.
     */
    private void updateStatus() {
        TPDCardValidationResult result = TPDCard.validate(new StringBuffer(getTotalCardNumber()),
                new StringBuffer(getDueMonth()), new StringBuffer(getDueYear()), new StringBuffer(getCCV()));
        TPDStatus.getInstance().setCanGetPrime(result.isCardNumberValid()
                && result.isExpiryDateValid() && result.isCCVValid());
    }

    /**
     * Returns the whole card number as entered.
     */
    public String getTotalCardNumber() {
        return cardNumberEntry.getText().toString();
    }

    public String getDueMonth() {
        return dueMonthEntry.getText().toString();
    }

    public String getDueYear() {
        return dueYearEntry.getText().toString();
    }

    public String getCCV() {
        return ccvEntry.getText().toString();
    }
}
