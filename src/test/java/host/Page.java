package host;

import android.app.Activity;

import com.alibaba.fastjson.JSONObject;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** A page whose modules the start's UniHost calls, as the start does. */
public class Page {
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final UniHost host;

    public Page() throws Exception {
        host = new UniHost(activity);
    }

    /** Calls "Module.method" and returns what its callback received, or null. */
    public JSONObject call(String target, String options) throws Exception {
        List<Object> answers = new ArrayList<>();
        host.call(target, options, answers::add);
        return answers.isEmpty() ? null : (JSONObject) answers.get(0);
    }
}
