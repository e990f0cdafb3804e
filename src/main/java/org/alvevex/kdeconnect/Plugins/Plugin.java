package org.alvevex.kdeconnect.Plugins;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.DrawableRes;

import com.garravio.zorin_connect.R;

import org.alvevex.kdeconnect.Device;
import org.alvevex.kdeconnect.NetworkPacket;
import org.alvevex.kdeconnect.UserInterface.PluginSettingsFragment;

/**
 * A feature that runs for one paired device: it handles the packet types it supports and may offer
 * an action, a menu entry and settings on the device page.
 */
public abstract class Plugin {
    protected Context context;
    protected Device device;

    public final void setContext(Context context, Device device) {
        this.context = context;
        this.device = device;
    }

    public boolean isDeviceInitialized() {
        return device != null;
    }

    /** Names the plugin in settings and storage. */
    public String getPluginKey() {
        return getClass().getSimpleName();
    }

    public abstract String getDisplayName();

    public abstract String getDescription();

    /** Returns false when the plugin can't run on this device. */
    public boolean onCreate() {
        return true;
    }

    public void onDestroy() {
    }

    /** Returns whether the packet was handled. */
    public boolean onPacketReceived(NetworkPacket np) {
        return false;
    }

    public abstract String[] getSupportedPacketTypes();

    public abstract String[] getOutgoingPacketTypes();

    public String getActionName() {
        return getDisplayName();
    }

    public @DrawableRes int getIcon() {
        return R.drawable.ic_settings_24dp;
    }

    /** Whether the device page shows the action as a button. */
    public boolean displayAsButton(Context context) {
        return false;
    }

    /** Whether the device page's menu offers the action. */
    public boolean displayInContextMenu() {
        return false;
    }

    public void startMainActivity(Activity parentActivity) {
    }

    public boolean hasSettings() {
        return false;
    }

    public PluginSettingsFragment getSettingsFragment(Activity activity) {
        return null;
    }
}
