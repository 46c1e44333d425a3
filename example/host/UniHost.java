/*
 * The uni-app host's part of the start, and no more: reads dcloud_uniplugins.json from the app's
 * assets for the module classes, keeps one instance of each module for the page, and calls a
 * module's @UniJSMethod with the page's JSON options and a callback (a method without a callback
 * gets no arguments).
 */
package host;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class UniHost {
    private final Activity page;
    private final Map<String, String> moduleClasses = new HashMap<>();
    private final Map<String, UniModule> modules = new HashMap<>();

    public UniHost(Activity page) throws IOException {
        this.page = page;
        try (InputStream in = page.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject config = JSON.parseObject(in, JSONObject.class);
            for (Object nativePlugin : config.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) nativePlugin).getJSONArray("plugins")) {
                    JSONObject module = (JSONObject) plugin;
                    moduleClasses.put(module.getString("name"), module.getString("class"));
                }
            }
        }
    }

    public UniModule module(String name) throws ReflectiveOperationException {
        UniModule module = modules.get(name);
        if (module == null) {
            String className = moduleClasses.get(name);
            if (className == null) {
                throw new ClassNotFoundException("no module " + name + " in dcloud_uniplugins.json");
            }
            module = (UniModule) Class.forName(className).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniModule.UniSDKInstance(page);
            modules.put(name, module);
        }
        return module;
    }

    /** Calls "Module.method" with options, a JSON object. */
    public void call(String target, String options, UniJSCallback callback) throws ReflectiveOperationException {
        String[] names = target.split("\\.", 2);
        UniModule module = module(names[0]);
        for (Method method : module.getClass().getMethods()) {
            if (method.isAnnotationPresent(UniJSMethod.class) && method.getName().equals(names[names.length - 1])) {
                if (method.getParameterTypes().length == 0) {
                    method.invoke(module);
                } else {
                    method.invoke(module, JSON.parseObject(options), callback);
                }
                return;
            }
        }
        throw new NoSuchMethodException("no @UniJSMethod " + target);
    }
}
