package app.myagent.mobile;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's print service behind PrintManager. Robolectric's PrintManager has no
 * service and drops every job; this one checks a job's name as the system does and queues it.
 */
@Implements(PrintManager.class)
public class PrintSpooler {
    /** Queued jobs, each as "name mediaSizeId". */
    static final List<String> jobs = new ArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        if (TextUtils.isEmpty(name)) throw new IllegalArgumentException("printJobName cannot be empty");
        jobs.add(name + " " + attributes.getMediaSize().getId());
        return null; // no print dialog to start here
    }
}
