package app.window;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.PowerManager;

/**
 * Switches the activity to night mode while power save mode is on, and back when it turns off.
 */
public class NightModeHolder extends MenuReceiverHolder {

    public NightModeHolder(AppCompatDelegateImpl delegate) {
        super(delegate);
    }

    @Override
    public IntentFilter createIntentFilter() {
        return new IntentFilter(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
    }

    /** 2 (night) in power save mode, else 1 (day). */
    @Override
    public int getActionCode() {
        PowerManager powerManager = (PowerManager) ((AppCompatDelegateImpl) owner).context.getSystemService(Context.POWER_SERVICE);
        return powerManager.isPowerSaveMode() ? 2 : 1;
    }

    /** Writes the night mode of {@link #getActionCode()} into the activity's configuration. */
    @Override
    public void onBroadcast() {
        int night = getActionCode() == 2 ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO;
        Resources resources = ((AppCompatDelegateImpl) owner).context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | night;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
