package app.myagent.mobile;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

/**
 * The web layer's way to the overlay island (IslandService), the wake word (WakeService) and the
 * floating sheet's size (AssistActivity). The island's Allow / Deny answers come back as the
 * "islandAction" event.
 */
@CapacitorPlugin(name = "Vesta16")
public class Vesta16Plugin extends Plugin {

    /** The plugin of the newest bridge, which receives the island's answers. */
    private static volatile Vesta16Plugin active;

    @Override
    public void load() { active = this; }

    static boolean canOverlay(Context c) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(c);
    }

    static void emitIslandAction(String action, String confirmId) {
        Vesta16Plugin p = active;
        if (p != null) p.notifyListeners("islandAction", new JSObject().put("action", action).put("id", confirmId));
    }

    @PluginMethod
    public void islandStart(PluginCall call) {
        if (!canOverlay(getContext())) { call.reject(L10n.s(getContext(), R.string.err_overlay)); return; }
        IslandService.start(getContext(), call.getString("color", "#7c8cff"), call.getString("pos", "top"));
        call.resolve();
    }

    /** The snapshot: title, status, progress, running, color, confirmId, confirmTitle, confirmDetail. */
    @PluginMethod
    public void islandUpdate(PluginCall call) {
        try {
            IslandService.update(getContext(), new JSONObject(call.getData().toString()));
            call.resolve();
        } catch (Exception e) { call.reject("bad snapshot"); }
    }

    @PluginMethod
    public void islandStop(PluginCall call) {
        IslandService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void wakeAvailable(PluginCall call) {
        call.resolve(new JSObject().put("available", WakeService.available(getContext())));
    }

    @PluginMethod
    public void wakeStart(PluginCall call) {
        if (!WakeService.available(getContext())) {
            call.reject("On-device speech recognition is not available on this phone.");
            return;
        }
        WakeService.start(getContext(), call.getString("lang", ""));
        call.resolve();
    }

    @PluginMethod
    public void wakeStop(PluginCall call) {
        WakeService.stop(getContext());
        call.resolve();
    }

    /** full = the tall sheet (80% of the screen), otherwise the compact one (38%). */
    @PluginMethod
    public void assistSize(PluginCall call) {
        boolean full = call.getBoolean("full", false);
        if (!(getActivity() instanceof AssistActivity)) { call.reject("Not in the floating assistant."); return; }
        AssistActivity a = (AssistActivity) getActivity();
        a.runOnUiThread(() -> { a.size(full); call.resolve(); });
    }
}
