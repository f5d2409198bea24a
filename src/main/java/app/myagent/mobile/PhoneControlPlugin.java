package app.myagent.mobile;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Registered on the bridge under the name the web layer uses; it has no native calls yet. */
@CapacitorPlugin(name = "PhoneControl")
public class PhoneControlPlugin extends Plugin {}
