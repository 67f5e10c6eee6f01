/*
 * Adapts a SupportMenuItem to the plain MenuItem interface by forwarding each setter, getter and
 * action-view call to the held item, with arguments and results unchanged. Setters forward and
 * then return this wrapper; the inner item's own return value is dropped. No state is kept here
 * besides the item, so every read reflects the inner item at that moment. Although it extends
 * MenuReceiverHolder, its three broadcast hooks do nothing or return fixed values.
 */
package menuwrapper;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import app.window.MenuReceiverHolder;

import menu.SupportMenuItem;

/**
 * A MenuItem that hands every call to the wrapped {@link SupportMenuItem}. Setters return this
 * wrapper, so chained calls stay on it.
 */
public class MenuItemWrapperImpl extends MenuReceiverHolder implements MenuItem {

    /**
     * The item every call is forwarded to; final, so a wrapper stays bound to one item for its
     * whole life.
     */
    public final SupportMenuItem item;

    /**
     * The context goes to the MenuReceiverHolder constructor; the item is stored as given with no
     * null check, so a null item fails at the first forwarded call.
     */
    public MenuItemWrapperImpl(Context context, SupportMenuItem item) {
        super(context);
        this.item = item;
    }

    // The wrapper takes the menu-item path only, so the broadcast methods do nothing.

    @Override
    public void onBroadcast() {
    }

    @Override
    public int getActionCode() {
        // Fixed 0, whatever the state of the inner item.
        return 0;
    }

    @Override
    public IntentFilter createIntentFilter() {
        return new IntentFilter();
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
        // Because this wrapper is returned, a chain such as setTitle(t).setIcon(d) keeps going
        // through the wrapper rather than the inner item.
        item.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setTitle(int title) {
        // Only the resource id is forwarded; resolving it to a string is left to the inner item.
        item.setTitle(title);
        return this;
    }

    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
        item.setTitleCondensed(title);
        return this;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
        item.setIcon(icon);
        return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
        item.setIcon(iconRes);
        return this;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
        item.setIntent(intent);
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
        // Both characters go through in one call, so the inner item sets its numeric and
        // alphabetic shortcuts together.
        item.setShortcut(numericChar, alphaChar);
        return this;
    }

    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar, int numericModifiers, int alphaModifiers) {
        // The modifier masks are forwarded untouched; nothing here checks them.
        item.setShortcut(numericChar, alphaChar, numericModifiers, alphaModifiers);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
        item.setNumericShortcut(numericChar);
        return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar, int numericModifiers) {
        item.setNumericShortcut(numericChar, numericModifiers);
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
        item.setAlphabeticShortcut(alphaChar);
        return this;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar, int alphaModifiers) {
        item.setAlphabeticShortcut(alphaChar, alphaModifiers);
        return this;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
        item.setCheckable(checkable);
        return this;
    }

    @Override
    public MenuItem setChecked(boolean checked) {
        item.setChecked(checked);
        return this;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
        item.setVisible(visible);
        return this;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
        item.setEnabled(enabled);
        return this;
    }

    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        // The listener is registered on the inner item; the wrapper has no listener field, so
        // clicks are dispatched wholly by the inner item.
        item.setOnMenuItemClickListener(listener);
        return this;
    }

    @Override
    public MenuItem setShowAsActionFlags(int actionEnum) {
        item.setShowAsActionFlags(actionEnum);
        return this;
    }

    @Override
    public MenuItem setActionView(View view) {
        item.setActionView(view);
        return this;
    }

    @Override
    public MenuItem setActionView(int resId) {
        // Only the layout id is forwarded; inflating it is left to the inner item.
        item.setActionView(resId);
        return this;
    }

    @Override
    public MenuItem setActionProvider(ActionProvider actionProvider) {
        item.setActionProvider(actionProvider);
        return this;
    }

    @Override
    public MenuItem setOnActionExpandListener(OnActionExpandListener listener) {
        item.setOnActionExpandListener(listener);
        return this;
    }

    @Override
    public MenuItem setContentDescription(CharSequence contentDescription) {
        item.setContentDescription(contentDescription);
        return this;
    }

    @Override
    public MenuItem setTooltipText(CharSequence tooltipText) {
        item.setTooltipText(tooltipText);
        return this;
    }

    @Override
    public MenuItem setIconTintList(ColorStateList tint) {
        item.setIconTintList(tint);
        return this;
    }

    @Override
    public MenuItem setIconTintMode(PorterDuff.Mode tintMode) {
        item.setIconTintMode(tintMode);
        return this;
    }

    /**
     * MenuItem declares this one void, so unlike the setters above it cannot be chained;
     * setShowAsActionFlags is the chaining form.
     */
    @Override
    public void setShowAsAction(int actionEnum) {
        item.setShowAsAction(actionEnum);
    }

    @Override
    public int getItemId() {
        // Getters hold no copy and read straight through, so a change made on the inner item shows
        // here at once.
        return item.getItemId();
    }

    @Override
    public int getGroupId() {
        return item.getGroupId();
    }

    @Override
    public int getOrder() {
        return item.getOrder();
    }

    @Override
    public CharSequence getTitle() {
        return item.getTitle();
    }

    @Override
    public CharSequence getTitleCondensed() {
        return item.getTitleCondensed();
    }

    @Override
    public Drawable getIcon() {
        return item.getIcon();
    }

    @Override
    public Intent getIntent() {
        return item.getIntent();
    }

    @Override
    public char getNumericShortcut() {
        return item.getNumericShortcut();
    }

    @Override
    public int getNumericModifiers() {
        return item.getNumericModifiers();
    }

    @Override
    public char getAlphabeticShortcut() {
        return item.getAlphabeticShortcut();
    }

    @Override
    public int getAlphabeticModifiers() {
        return item.getAlphabeticModifiers();
    }

    @Override
    public boolean isCheckable() {
        return item.isCheckable();
    }

    @Override
    public boolean isChecked() {
        return item.isChecked();
    }

    @Override
    public boolean isVisible() {
        return item.isVisible();
    }

    @Override
    public boolean isEnabled() {
        return item.isEnabled();
    }

    @Override
    public boolean hasSubMenu() {
        return item.hasSubMenu();
    }

    @Override
    public SubMenu getSubMenu() {
        // The inner item's submenu is returned as is, not wrapped, so callers get its own SubMenu
        // object.
        return item.getSubMenu();
    }

    @Override
    public ContextMenuInfo getMenuInfo() {
        return item.getMenuInfo();
    }

    @Override
    public View getActionView() {
        return item.getActionView();
    }

    @Override
    public ActionProvider getActionProvider() {
        return item.getActionProvider();
    }

    @Override
    public boolean expandActionView() {
        // Expand and collapse return the inner item's boolean, which tells whether it acted; the
        // wrapper tracks no expanded state of its own.
        return item.expandActionView();
    }

    @Override
    public boolean collapseActionView() {
        return item.collapseActionView();
    }

    @Override
    public boolean isActionViewExpanded() {
        return item.isActionViewExpanded();
    }

    @Override
    public CharSequence getContentDescription() {
        return item.getContentDescription();
    }

    @Override
    public CharSequence getTooltipText() {
        return item.getTooltipText();
    }

    @Override
    public ColorStateList getIconTintList() {
        // Tint list and mode are read back from the inner item, so values set through
        // setIconTintList and setIconTintMode above come back here.
        return item.getIconTintList();
    }

    @Override
    public PorterDuff.Mode getIconTintMode() {
        return item.getIconTintMode();
    }
}
