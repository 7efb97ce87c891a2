/*
 * Shows one editable price row per MPrise in a list and writes typed prices back into those same
 * MPrise objects. Each getView call inflates one of two layouts, chosen by the type fixed at
 * construction. When the type is 1, the row has seven fields tagged with Common.CarType values.
 * Otherwise it has ten fields tagged with the integers 1 to 10. A focus listener shared by a row's
 * fields stores the focused row and column in adapter fields and calls notifyDataSetChanged, so
 * every visible row is rebuilt with that selection. The selected row then focuses the chosen
 * field, shows its cursor and attaches a TextWatcher that parses each edit into the matching price
 * setter, and getPrises returns the edited list.
 */
package ru.quarorel.carwasheradministration.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.models.MPrise;
import ru.washermobile.Common;

/**
 * The selection is plain adapter state, not a flag on each item, so there is one selected cell for
 * the whole list. The layout and its set of fields depend only on mType, and mType is assigned
 * only in the constructor. So the tag type that each branch of the focus listener casts to always
 * matches the fields built in that same branch.
 */
public class AdapterServicesAndPrices extends ArrayAdapter<MPrise> {
    /**
     * Stays false until some field first gains focus. Nothing in this class sets it back to false,
     * so after the first focus every redraw paints the selection colours.
     */
    private boolean mIsSelected = false;
    /**
     * The list passed to the constructor. getView reads each row from it by position, and the
     * TextWatchers write edited prices into its elements in place; getPrises returns this same
     * reference.
     */
    private ArrayList<MPrise> mValues = null;
    private final Context mContext;
    /**
     * Colour ints resolved once in the constructor. Blue marks the selected row and the selected
     * column; white marks the single editable cell and the fields of unselected rows.
     */
    private int mBlue, mWhite;
    private LayoutInflater mInflater;
    /**
     * Row index and column number of the last focused field. Both start at 0 and are read only
     * while mIsSelected is true. The column is 1 to 10 for the integer-tagged layout and whatever
     * Common.CarType.getNumber returns for the other one. A number that no switch case lists
     * leaves every field of the row unfocused and without a watcher.
     */
    private int mSelectedRow, mSelectedColumn;
    /**
     * A value of 1 selects the seven-column car-type layout; any other value selects the
     * ten-column layout with integer tags.
     */
    private int mType;

    /**
     * Конструктор
     */
    public AdapterServicesAndPrices(Context context, ArrayList<MPrise> values, int type, int resource) {
        // The resource id goes only to the superclass. getView never uses it and inflates one of
        // two fixed layouts chosen by type.
        super(context, resource, values);
        this.mContext = context;
        this.mValues = values;
        // Resolved here once and reused by every getView call. The unselected-row branches still
        // look up R.color.white for the row background on each call.
        mBlue = mContext.getResources().getColor(R.color.blue);
        mWhite = mContext.getResources().getColor(android.R.color.white);
        mInflater = LayoutInflater.from(mContext);
        this.mType = type;
    }

    /**
     * Метод, возвращающий нам View с нужными полями.
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        // Set by whichever branch runs below. Each call inflates a new view and never reuses
        // convertView, so tags, listeners and watchers never pile up on a view from an earlier
        // call.
        View rowView;
        LinearLayout linear;
        TextView title;
        // Запоминаем выбранную ячейку и перерисовываем список
        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus does nothing, so the selection stays on the last focused cell when
                // focus leaves the list. Example in the ten-column layout: focusing edit_17 in row
                // 2 stores row 2 and tag 5. The redraw then makes edit_17 of row 2 the white
                // editable cell and paints edit_17 blue in every other row.
                if (hasFocus) {
                    mIsSelected = true;
                    mSelectedRow = position;
                    if (mType == 1) {
                        // v is one of the fields tagged in the type-1 branch below, so its tag is
                        // a Common.CarType, and the stored column is that value's number.
                        mSelectedColumn = ((Common.CarType) v.getTag()).getNumber();
                    } else {
                        // In the other layout the tag is the boxed integer 1 to 10 set on each
                        // field, which maps straight onto the switch cases.
                        mSelectedColumn = (Integer) v.getTag();
                    }
                    // Makes the list rebuild its visible rows through getView with the new
                    // selection. The field that just gained focus is replaced by a freshly
                    // inflated one in the rebuilt row.
                    notifyDataSetChanged();
                }
            }
        };
        // mType only picks the layout and field set; both branches follow the same fill, paint,
        // focus and listen sequence.
        if (mType == 1) {
            // Inflated against parent without attaching, so the list itself adds the returned row.
            rowView = mInflater.inflate(R.layout.item_row_price_list, parent, false);
            // linear is the row container whose background shows whether this is the selected row;
            // title holds the service name.
            linear = (LinearLayout) rowView.findViewById(R.id.linear_prise);
            title = (TextView) rowView.findViewById(R.id.title);
            final EditText edit_PASSENGER_AB = (EditText) rowView.findViewById(R.id.edit_PASSENGER_AB);
            // Each field's tag tells the shared focus listener which column it is. The cursor
            // stays hidden on every field until the selection branch turns it on for the one
            // editable cell.
            edit_PASSENGER_AB.setTag(Common.CarType.PASSENGERA);
            edit_PASSENGER_AB.setCursorVisible(false);
            final EditText edit_PASSENGER_C = (EditText) rowView.findViewById(R.id.edit_PASSENGER_C);
            edit_PASSENGER_C.setTag(Common.CarType.PASSENGERC);
            edit_PASSENGER_C.setCursorVisible(false);
            final EditText edit_PASSENGER_D = (EditText) rowView.findViewById(R.id.edit_PASSENGER_D);
            edit_PASSENGER_D.setTag(Common.CarType.PASSENGERD);
            edit_PASSENGER_D.setCursorVisible(false);
            final EditText edit_PASSENGER_E = (EditText) rowView.findViewById(R.id.edit_PASSENGER_E);
            edit_PASSENGER_E.setTag(Common.CarType.PASSENGERE);
            edit_PASSENGER_E.setCursorVisible(false);
            final EditText edit_CROSSOVER = (EditText) rowView.findViewById(R.id.edit_CROSSOVER);
            edit_CROSSOVER.setTag(Common.CarType.CROSSOVER);
            edit_CROSSOVER.setCursorVisible(false);
            final EditText edit_OFFROAD = (EditText) rowView.findViewById(R.id.edit_OFFROAD);
            edit_OFFROAD.setTag(Common.CarType.OFFROAD);
            edit_OFFROAD.setCursorVisible(false);
            final EditText edit_MICRO = (EditText) rowView.findViewById(R.id.edit_MICRO);
            // edit_MICRO is tagged MINIBUS and shows and writes the minibus price below.
            edit_MICRO.setTag(Common.CarType.MINIBUS);
            edit_MICRO.setCursorVisible(false);


            // Fields are filled before any TextWatcher is attached further down, so loading the
            // stored prices never writes back into the model.
            title.setText(mValues.get(position).getServiceTitle());
            // Prices are ints turned into text by string concatenation, so a stored 1200 shows as
            // "1200" with no grouping or currency mark.
            edit_PASSENGER_AB.setText(mValues.get(position).getPricePassengerAB() + "");
            edit_PASSENGER_C.setText(mValues.get(position).getPricePassengerC() + "");
            edit_PASSENGER_D.setText(mValues.get(position).getPricePassengerD() + "");
            edit_PASSENGER_E.setText(mValues.get(position).getPricePassengerE() + "");
            edit_CROSSOVER.setText(mValues.get(position).getPriceCrossover() + "");
            edit_OFFROAD.setText(mValues.get(position).getPriceOffroad() + "");
            edit_MICRO.setText(mValues.get(position).getPriceMinibus() + "");
            // A price of 0 is shown as an empty field rather than "0": the value was written above
            // and is cleared here. For example, a stored 0 ends up as "" while 350 stays "350". An
            // empty field is read back by the watcher as 0, so a blank price round-trips.
            if(mValues.get(position).getPricePassengerAB() == 0){
                edit_PASSENGER_AB.setText("");
            }
            if(mValues.get(position).getPricePassengerC() == 0){
                edit_PASSENGER_C.setText("");
            }
            if(mValues.get(position).getPricePassengerD() == 0){
                edit_PASSENGER_D.setText("");
            }
            if(mValues.get(position).getPricePassengerE() == 0){
                edit_PASSENGER_E.setText("");
            }
            if(mValues.get(position).getPriceCrossover() == 0){
                edit_CROSSOVER.setText("");
            }
            if(mValues.get(position).getPriceOffroad() == 0){
                edit_OFFROAD.setText("");
            }
            if(mValues.get(position).getPriceMinibus() == 0){
                edit_MICRO.setText("");
            }

            // Before any field has had focus, rows keep the colours from the layout and no field
            // has a visible cursor or watcher.
            if (mIsSelected) {
                if (mSelectedRow == position) {
                    // Selected row: the row and all its fields turn blue, then the switch below
                    // turns only the chosen column's field white. Painting blue first and white
                    // second is what makes that one cell stand out.
                    linear.setBackgroundColor(mBlue);
                    edit_PASSENGER_AB.setBackgroundColor(mBlue);
                    edit_PASSENGER_C.setBackgroundColor(mBlue);
                    edit_PASSENGER_D.setBackgroundColor(mBlue);
                    edit_PASSENGER_E.setBackgroundColor(mBlue);
                    edit_CROSSOVER.setBackgroundColor(mBlue);
                    edit_OFFROAD.setBackgroundColor(mBlue);
                    edit_MICRO.setBackgroundColor(mBlue);

                    // Picks the field whose column number matches the stored column. Each case
                    // focuses that field, shows its cursor and attaches a watcher that writes
                    // through the matching MPrise setter for this row.
                    switch (mSelectedColumn) {
                        case 1:
                            // Focus is requested while this row's fields have no focus listener
                            // yet, since listeners are set at the end of the branch. So this
                            // request does not call back into a listener from inside getView.
                            edit_PASSENGER_AB.requestFocus();
                            edit_PASSENGER_AB.setBackgroundColor(mWhite);
                            edit_PASSENGER_AB.setCursorVisible(true);
                            // The watcher captures position, so it writes to whatever item sits at
                            // this row's index in mValues. Only afterTextChanged does any work;
                            // the other two callbacks are empty.
                            edit_PASSENGER_AB.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    // Empty, non-numeric or out-of-int-range text throws and
                                    // stores 0, the price an empty field shows. Typing "250"
                                    // stores 2, then 25, then 250; deleting it back to "" stores
                                    // 0. A leading minus sign parses, so negative numbers are
                                    // accepted.
                                    try {
                                        mValues.get(position).setPricePassengerAB(Integer.parseInt(edit_PASSENGER_AB.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPricePassengerAB(0);
                                    }
                                }
                            });
                            break;
                        // Column 2 makes the C field editable, with the same parse rule as column
                        // 1 but writing through setPricePassengerC.
                        case 2:
                            edit_PASSENGER_C.requestFocus();
                            edit_PASSENGER_C.setBackgroundColor(mWhite);
                            edit_PASSENGER_C.setCursorVisible(true);
                            edit_PASSENGER_C.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPricePassengerC(Integer.parseInt(edit_PASSENGER_C.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPricePassengerC(0);
                                    }
                                }
                            });
                            break;
                        // Column 3 is the D field, written through setPricePassengerD.
                        case 3:
                            edit_PASSENGER_D.requestFocus();
                            edit_PASSENGER_D.setBackgroundColor(mWhite);
                            edit_PASSENGER_D.setCursorVisible(true);
                            edit_PASSENGER_D.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPricePassengerD(Integer.parseInt(edit_PASSENGER_D.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPricePassengerD(0);
                                    }
                                }
                            });
                            break;
                        // Column 4 is the E field, written through setPricePassengerE.
                        case 4:
                            edit_PASSENGER_E.requestFocus();
                            edit_PASSENGER_E.setBackgroundColor(mWhite);
                            edit_PASSENGER_E.setCursorVisible(true);
                            edit_PASSENGER_E.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPricePassengerE(Integer.parseInt(edit_PASSENGER_E.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPricePassengerE(0);
                                    }
                                }
                            });
                            break;
                        // Column 5 is the crossover field, written through setPriceCrossover.
                        case 5:
                            edit_CROSSOVER.requestFocus();
                            edit_CROSSOVER.setBackgroundColor(mWhite);
                            edit_CROSSOVER.setCursorVisible(true);
                            edit_CROSSOVER.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPriceCrossover(Integer.parseInt(edit_CROSSOVER.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPriceCrossover(0);
                                    }
                                }
                            });
                            break;
                        // Column 6 is the offroad field, written through setPriceOffroad.
                        case 6:
                            edit_OFFROAD.requestFocus();
                            edit_OFFROAD.setBackgroundColor(mWhite);
                            edit_OFFROAD.setCursorVisible(true);
                            edit_OFFROAD.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPriceOffroad(Integer.parseInt(edit_OFFROAD.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPriceOffroad(0);
                                    }
                                }
                            });
                            break;
                        // Column 7 is edit_MICRO, written through setPriceMinibus.
                        case 7:
                            edit_MICRO.requestFocus();
                            edit_MICRO.setBackgroundColor(mWhite);
                            edit_MICRO.setCursorVisible(true);
                            edit_MICRO.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPriceMinibus(Integer.parseInt(edit_MICRO.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPriceMinibus(0);
                                    }
                                }
                            });
                            break;
                    }

                } else {
                    // Unselected rows: the row and its fields go white, then only the field in the
                    // selected column turns blue. This marks the chosen column down the whole
                    // list, while its editable cell sits in the selected row.
                    linear.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                    edit_PASSENGER_AB.setBackgroundColor(mWhite);
                    edit_PASSENGER_C.setBackgroundColor(mWhite);
                    edit_PASSENGER_D.setBackgroundColor(mWhite);
                    edit_PASSENGER_E.setBackgroundColor(mWhite);
                    edit_CROSSOVER.setBackgroundColor(mWhite);
                    edit_OFFROAD.setBackgroundColor(mWhite);
                    edit_MICRO.setBackgroundColor(mWhite);
                    // Uses the same column-to-field mapping as the selected-row switch; an
                    // unmatched column leaves the whole row white.
                    switch (mSelectedColumn) {
                        case 1:
                            edit_PASSENGER_AB.setBackgroundColor(mBlue);
                            break;
                        case 2:
                            edit_PASSENGER_C.setBackgroundColor(mBlue);
                            break;
                        case 3:
                            edit_PASSENGER_D.setBackgroundColor(mBlue);
                            break;
                        case 4:
                            edit_PASSENGER_E.setBackgroundColor(mBlue);
                            break;
                        case 5:
                            edit_CROSSOVER.setBackgroundColor(mBlue);
                            break;
                        case 6:
                            edit_OFFROAD.setBackgroundColor(mBlue);
                            break;
                        case 7:
                            edit_MICRO.setBackgroundColor(mBlue);
                            break;
                    }
                }
            }
            // Every field in the row shares the one listener built for this position. Focusing any
            // of them updates the selection with this row index and that field's own tag.
            edit_PASSENGER_AB.setOnFocusChangeListener(focusChangeListener);
            edit_PASSENGER_C.setOnFocusChangeListener(focusChangeListener);
            edit_PASSENGER_D.setOnFocusChangeListener(focusChangeListener);
            edit_PASSENGER_E.setOnFocusChangeListener(focusChangeListener);
            edit_CROSSOVER.setOnFocusChangeListener(focusChangeListener);
            edit_OFFROAD.setOnFocusChangeListener(focusChangeListener);
            edit_MICRO.setOnFocusChangeListener(focusChangeListener);
        } else {
            // Ten-column layout: edit_13 to edit_22 carry integer tags 1 to 10 in that order. This
            // is the column number the focus listener stores and that both switches test.
            rowView = mInflater.inflate(R.layout.item_row_price_list_weel, parent, false);
            linear = (LinearLayout) rowView.findViewById(R.id.linear_prise);
            title = (TextView) rowView.findViewById(R.id.title);
            final EditText edit_13 = (EditText) rowView.findViewById(R.id.edit_13);
            // The tags are boxed Integers, matching the cast in the listener's non-type-1 branch.
            edit_13.setTag(1);
            edit_13.setCursorVisible(false);
            final EditText edit_14 = (EditText) rowView.findViewById(R.id.edit_14);
            edit_14.setTag(2);
            edit_14.setCursorVisible(false);
            final EditText edit_15 = (EditText) rowView.findViewById(R.id.edit_15);
            edit_15.setTag(3);
            edit_15.setCursorVisible(false);
            final EditText edit_16 = (EditText) rowView.findViewById(R.id.edit_16);
            edit_16.setTag(4);
            edit_16.setCursorVisible(false);
            final EditText edit_17 = (EditText) rowView.findViewById(R.id.edit_17);
            edit_17.setTag(5);
            edit_17.setCursorVisible(false);
            final EditText edit_18 = (EditText) rowView.findViewById(R.id.edit_18);
            edit_18.setTag(6);
            edit_18.setCursorVisible(false);
            final EditText edit_19 = (EditText) rowView.findViewById(R.id.edit_19);
            edit_19.setTag(7);
            edit_19.setCursorVisible(false);
            final EditText edit_20 = (EditText) rowView.findViewById(R.id.edit_20);
            edit_20.setTag(8);
            edit_20.setCursorVisible(false);
            final EditText edit_21 = (EditText) rowView.findViewById(R.id.edit_21);
            edit_21.setTag(9);
            edit_21.setCursorVisible(false);
            final EditText edit_22 = (EditText) rowView.findViewById(R.id.edit_22);
            edit_22.setTag(10);
            edit_22.setCursorVisible(false);

            // As in the other layout, the title and prices are written before any watcher exists,
            // so filling the row does not touch the model.
            title.setText(mValues.get(position).getServiceTitle());
            edit_13.setText(mValues.get(position).getPrise13() + "");
            edit_14.setText(mValues.get(position).getPrise14() + "");
            edit_15.setText(mValues.get(position).getPrise15() + "");
            edit_16.setText(mValues.get(position).getPrise16() + "");
            edit_17.setText(mValues.get(position).getPrise17() + "");
            edit_18.setText(mValues.get(position).getPrise18() + "");
            edit_19.setText(mValues.get(position).getPrise19() + "");
            edit_20.setText(mValues.get(position).getPrise20() + "");
            edit_21.setText(mValues.get(position).getPrise21() + "");
            edit_22.setText(mValues.get(position).getPrise22() + "");


            // Zero prices are blanked the same way; for example, a row whose getPrise13 is 0 shows
            // an empty first field.
            if (mValues.get(position).getPrise13() == 0) {
                edit_13.setText("");
            }
            if (mValues.get(position).getPrise14() == 0) {
                edit_14.setText("");
            }
            if (mValues.get(position).getPrise15() == 0) {
                edit_15.setText("");
            }
            if (mValues.get(position).getPrise16() == 0) {
                edit_16.setText("");
            }
            if (mValues.get(position).getPrise17() == 0) {
                edit_17.setText("");
            }
            if (mValues.get(position).getPrise18() == 0) {
                edit_18.setText("");
            }
            if (mValues.get(position).getPrise19() == 0) {
                edit_19.setText("");
            }
            if (mValues.get(position).getPrise20() == 0) {
                edit_20.setText("");
            }
            if (mValues.get(position).getPrise21() == 0) {
                edit_21.setText("");
            }
            if (mValues.get(position).getPrise22() == 0) {
                edit_22.setText("");
            }

            // Selection painting works as in the type-1 branch, with ten columns instead of seven.
            if (mIsSelected) {
                if (mSelectedRow == position) {
                    // The selected row goes fully blue before the switch whitens just the chosen
                    // field.
                    linear.setBackgroundColor(mBlue);
                    edit_13.setBackgroundColor(mBlue);
                    edit_14.setBackgroundColor(mBlue);
                    edit_15.setBackgroundColor(mBlue);
                    edit_16.setBackgroundColor(mBlue);
                    edit_17.setBackgroundColor(mBlue);
                    edit_18.setBackgroundColor(mBlue);
                    edit_19.setBackgroundColor(mBlue);
                    edit_20.setBackgroundColor(mBlue);
                    edit_21.setBackgroundColor(mBlue);
                    edit_22.setBackgroundColor(mBlue);

                    // Column n from 1 to 10 picks the nth field, edit_13 to edit_22. For example,
                    // column 5 makes edit_17 editable and writes through setPrise17.
                    switch (mSelectedColumn) {
                        case 1:
                            // Focus goes to the new edit_13 in the rebuilt row, in place of the
                            // field whose focus event started this redraw.
                            edit_13.requestFocus();
                            edit_13.setBackgroundColor(mWhite);
                            edit_13.setCursorVisible(true);
                            // Attached after the field was filled, so this watcher only sees the
                            // user's edits. It parses the field's whole current text each time,
                            // not just the changed characters; for example, typing "1" after "12"
                            // stores 121.
                            edit_13.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        // Falls back to 0 the same way as the type-1 fields:
                                        // clearing the field stores 0, which the next redraw shows
                                        // as an empty field again.
                                        mValues.get(position).setPrise13(Integer.parseInt(edit_13.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise13(0);
                                    }
                                }
                            });
                            break;
                        case 2:
                            edit_14.requestFocus();
                            edit_14.setBackgroundColor(mWhite);
                            edit_14.setCursorVisible(true);
                            edit_14.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise14(Integer.parseInt(edit_14.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise14(0);
                                    }
                                }
                            });
                            break;
                        case 3:
                            edit_15.requestFocus();
                            edit_15.setBackgroundColor(mWhite);
                            edit_15.setCursorVisible(true);
                            edit_15.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise15(Integer.parseInt(edit_15.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise15(0);
                                    }
                                }
                            });
                            break;
                        case 4:
                            edit_16.requestFocus();
                            edit_16.setBackgroundColor(mWhite);
                            edit_16.setCursorVisible(true);
                            edit_16.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise16(Integer.parseInt(edit_16.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise16(0);
                                    }
                                }
                            });
                            break;
                        case 5:
                            edit_17.requestFocus();
                            edit_17.setBackgroundColor(mWhite);
                            edit_17.setCursorVisible(true);
                            edit_17.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise17(Integer.parseInt(edit_17.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise17(0);
                                    }
                                }
                            });
                            break;
                        case 6:
                            edit_18.requestFocus();
                            edit_18.setBackgroundColor(mWhite);
                            edit_18.setCursorVisible(true);
                            edit_18.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise18(Integer.parseInt(edit_18.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise18(0);
                                    }
                                }
                            });
                            break;
                        case 7:
                            edit_19.requestFocus();
                            edit_19.setBackgroundColor(mWhite);
                            edit_19.setCursorVisible(true);
                            edit_19.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise19(Integer.parseInt(edit_19.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise19(0);
                                    }
                                }
                            });
                            break;
                        case 8:
                            edit_20.requestFocus();
                            edit_20.setBackgroundColor(mWhite);
                            edit_20.setCursorVisible(true);
                            edit_20.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise20(Integer.parseInt(edit_20.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise20(0);
                                    }
                                }
                            });
                            break;
                        case 9:
                            edit_21.requestFocus();
                            edit_21.setBackgroundColor(mWhite);
                            edit_21.setCursorVisible(true);
                            edit_21.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise21(Integer.parseInt(edit_21.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise21(0);
                                    }
                                }
                            });
                            break;
                        case 10:
                            edit_22.requestFocus();
                            edit_22.setBackgroundColor(mWhite);
                            edit_22.setCursorVisible(true);
                            edit_22.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {

                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                    try {
                                        mValues.get(position).setPrise22(Integer.parseInt(edit_22.getText().toString()));
                                    } catch (NumberFormatException e) {
                                        mValues.get(position).setPrise22(0);
                                    }
                                }
                            });
                            break;
                    }

                } else {
                    // Unselected rows in this layout get a white background, with only the
                    // selected column's field turned blue.
                    linear.setBackgroundColor(mContext.getResources().getColor(R.color.white));
                    edit_13.setBackgroundColor(mWhite);
                    edit_14.setBackgroundColor(mWhite);
                    edit_15.setBackgroundColor(mWhite);
                    edit_16.setBackgroundColor(mWhite);
                    edit_17.setBackgroundColor(mWhite);
                    edit_18.setBackgroundColor(mWhite);
                    edit_19.setBackgroundColor(mWhite);
                    edit_20.setBackgroundColor(mWhite);
                    edit_21.setBackgroundColor(mWhite);
                    edit_22.setBackgroundColor(mWhite);
                    // Uses the same column-to-field mapping as the selected-row switch above.
                    switch (mSelectedColumn) {
                        case 1:
                            edit_13.setBackgroundColor(mBlue);
                            break;
                        case 2:
                            edit_14.setBackgroundColor(mBlue);
                            break;
                        case 3:
                            edit_15.setBackgroundColor(mBlue);
                            break;
                        case 4:
                            edit_16.setBackgroundColor(mBlue);
                            break;
                        case 5:
                            edit_17.setBackgroundColor(mBlue);
                            break;
                        case 6:
                            edit_18.setBackgroundColor(mBlue);
                            break;
                        case 7:
                            edit_19.setBackgroundColor(mBlue);
                            break;
                        case 8:
                            edit_20.setBackgroundColor(mBlue);
                            break;
                        case 9:
                            edit_21.setBackgroundColor(mBlue);
                            break;
                        case 10:
                            edit_22.setBackgroundColor(mBlue);
                            break;
                    }
                }
            }
            // Listeners go on last, after any requestFocus in the switch. So the focus request
            // made while building this row does not start another redraw through this row's
            // listener.
            edit_13.setOnFocusChangeListener(focusChangeListener);
            edit_14.setOnFocusChangeListener(focusChangeListener);
            edit_15.setOnFocusChangeListener(focusChangeListener);
            edit_16.setOnFocusChangeListener(focusChangeListener);
            edit_17.setOnFocusChangeListener(focusChangeListener);
            edit_18.setOnFocusChangeListener(focusChangeListener);
            edit_19.setOnFocusChangeListener(focusChangeListener);
            edit_20.setOnFocusChangeListener(focusChangeListener);
            edit_21.setOnFocusChangeListener(focusChangeListener);
            edit_22.setOnFocusChangeListener(focusChangeListener);
        }


        // The returned row holds its own fields, tags and listeners, and none of it is kept in the
        // adapter. The next getView for this position builds the row again from mValues and the
        // current selection.
        return rowView;
    }

    /**
     * Returns the list given to the constructor, with every price edited through the watchers
     * already written into its MPrise elements. This class has no separate save step.
     */
    public ArrayList<MPrise> getPrises() {
        return mValues;
    }

}
