/*
 * Supplies an action-bar submenu instead of a custom view: hasSubMenu reports true and
 * onCreateActionView returns null, so the system calls onPrepareSubMenu before showing the menu.
 * That method rebuilds four items from the array_menu strings and a matching icon list, and
 * registers this object as the click listener of each item. onMenuItemClick then maps the item id
 * to an activity and starts it with the stored context.
 */
package ru.quarorel.carwasheradministration.provider;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.ActionProvider;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import ru.quarorel.carwasheradministration.HelpActivity;
import ru.quarorel.carwasheradministration.PhonesManagerActivity;
import ru.quarorel.carwasheradministration.R;
import ru.quarorel.carwasheradministration.ServicesAndPricesActivity;
import ru.quarorel.carwasheradministration.SettingsActivity;

public class WasherActionProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
    Context mContext;

    public WasherActionProvider(Context context) {
        super(context);
        mContext = context;
    }


    @Override
    public View onCreateActionView() {
        Log.d(this.getClass().getSimpleName(), "onCreateActionView");
        return null;
    }

    @Override
    public boolean onPerformDefaultAction() {
        Log.d(this.getClass().getSimpleName(), "onPerformDefaultAction");
        return super.onPerformDefaultAction();
    }

    @Override
    public boolean hasSubMenu() {
        Log.d(this.getClass().getSimpleName(), "hasSubMenu");
        return true;
    }

    /**
     * Last index, not a count: the inclusive loop below builds items 0 to 3, so array_menu must
     * hold at least four strings.
     */
    static final int LIST_LENGTH = 3;


    @Override
    public void onPrepareSubMenu(SubMenu subMenu) {
        Log.d(this.getClass().getSimpleName(), "onPrepareSubMenu");
        // Clearing first keeps items from piling up, since this runs each time the submenu is
        // about to open.
        subMenu.clear();
        String[] menu_list = mContext.getResources().getStringArray(R.array.array_menu);
        // Index i of this array and of array_menu together make item i, and the click handler maps
        // 0 to help, 1 to settings, 2 to services and prices and 3 to phones.
        int[] icons = {R.drawable.ic_action_help, R.drawable.ic_action_settings, R.drawable.ic_action_view_as_grid, R.drawable.ic_action_person};

        // Item id equals its position; onMenuItemClick dispatches on it
        for (int i = 0; i <= LIST_LENGTH; i++) {
            subMenu.add(Menu.NONE, i, i, menu_list[i]).setIcon(icons[i])
                    .setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == 1){
            Intent intent = new Intent(mContext, SettingsActivity.class);
            mContext.startActivity(intent);
        }else if (item.getItemId() == 2){
            Intent intent = new Intent(mContext, ServicesAndPricesActivity.class);
            mContext.startActivity(intent);
        }else if (item.getItemId() == 3){
            Intent intent = new Intent(mContext, PhonesManagerActivity.class);
            mContext.startActivity(intent);
        }else if (item.getItemId() == 0){
            Intent intent = new Intent(mContext, HelpActivity.class);
            mContext.startActivity(intent);
        }
        // Returns true for every id, including ones no branch matches, so the click is always
        // reported as handled.
        return true;
    }
}
