package unnamed;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A copy of the game in a class loader of its own, so that its statics start afresh, started in
 * MicroEmulator and driven through reflection.
 */
final class Isolated {
    static ClassLoader freshLoader() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
            urls.add(new File(path).toURI().toURL());
        // The parent is the system loader's parent, so class-path classes are loaded again here
        // and not delegated: each loader gets its own statics.
        return new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
    }

    /** Starts run's copy of the shipped .jad with these host options and waits for the record to be read. */
    static void launch(ClassLoader run, String... options) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList(options));
        args.add(0, "--usesystemclassloader");
        args.addAll(Arrays.asList("--propertiesjad", Host.JAD, "main.GameMIDlet"));
        // Headless.main is static, so the Class is the target; the cast keeps the array as one
        // argument, not spread as varargs.
        call(run.loadClass("org.microemu.app.Headless"), "main", (Object) args.toArray(new String[0]));
        Host.waitFor("the record read", () -> {
            Object stage = read(run, "MenuController.instance.stage");
            // A stage above 0 means the record has been read.
            return stage != null && (Integer) stage > 0;
        });
    }

    /** Answers the first panels (the demo panel where it shows, then sound off) up to the main menu. */
    static void toMainMenu(ClassLoader run) throws ReflectiveOperationException {
        if ((Boolean) read(run, "GameCanvas.demoMode")) {
            // In the demo build the demo panel, id 22, comes first.
            shows(run, 22);
            press(run, Host.LSK);
        }
        for (int panel = 1; panel <= 3; panel++) {
            shows(run, panel);
            // Panel 1 takes the right soft key (sound off); panels 2 and 3 take fire.
            press(run, panel == 1 ? Host.RSK : Host.FIRE);
        }
        shows(run, 4);
    }

    static void press(ClassLoader run, int key) throws ReflectiveOperationException {
        call(read(run, "GameCanvas.instance"), "keyPressed", key);
        Host.sleep(250);
    }

    /** Waits for the panel, then one frame, so a key is not taken by the frame that showed it. */
    static void shows(ClassLoader run, int panel) {
        waitFor(run, "MenuController.currentPanel.index", panel);
    }

    static void waitFor(ClassLoader run, String path, Object value) {
        Host.waitFor(path + " = " + value, () -> value.equals(read(run, path)));
        // The extra 150 ms lets a frame pass after the panel shows.
        Host.sleep(150);
    }

    /** A static field of class unnamed.first, then fields or array indexes, e.g. "Cleanup.slots.1.maxStage". */
    static Object read(ClassLoader run, String path) {
        try {
            String[] names = path.split("\\.");
            Object o = run.loadClass("unnamed." + names[0]);
            for (int i = 1; i < names.length && o != null; i++)
                o = o.getClass().isArray() ? Array.get(o, Integer.parseInt(names[i]))
                        : field(o, names[i]).get(o instanceof Class ? null : o);
            return o;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the object, or of the Class itself for a static one. */
    static Field field(Object target, String name) throws NoSuchFieldException {
        // Searches superclasses too, so inherited fields are found.
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    // invoke unboxes the Integer key to an int parameter.
                    return m.invoke(target instanceof Class ? null : target, args);
                }
        throw new NoSuchMethodException(name);
    }
}
