package wrc3d;

import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/**
 * Starts the MIDlet in MicroEmulator without a window, in this JVM (one start per JVM: the build runs each test
 * class in its own JVM), and reaches the game's objects by reflection, since MicroEmulator loads the game through
 * its own class loader.
 */
public final class GameDriver {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public final MIDlet midlet;
	public final Object canvas;

	private GameDriver(MIDlet midlet, Object canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the game with wrc3d.jad, each extra line ("KEY: value") added or replacing the jad's. */
	public static GameDriver start(String... properties) throws Exception {
		StringBuilder jad = new StringBuilder();
		for (String line : new String(java.nio.file.Files.readAllBytes(new File("wrc3d.jad").toPath()), "UTF-8").split("\n")) {
			boolean replaced = false;
			for (String p : properties) replaced |= line.startsWith(p.substring(0, p.indexOf(':') + 1));
			if (!replaced) jad.append(line).append('\n');
		}
		for (String p : properties) if (!p.endsWith(":")) jad.append(p).append('\n');
		File file = File.createTempFile("wrc3d", ".jad");
		file.deleteOnExit();
		try (FileWriter w = new FileWriter(file)) { w.write(jad.toString()); }
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "com.ixtatec.wrc3d.WRC3D", "--propertiesjad", file.getPath() });
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			Object c = m == null ? null : field(m, "mainApp");
			if (c != null && Display.getDisplay(m).getCurrent() == c) return new GameDriver(m, c);
			Thread.sleep(50);
		}
		throw new AssertionError("the game's canvas was not shown");
	}

	/** Boot: language, the sound prompt answered with soundKey (left soft on, right soft off), intro screens, main menu. */
	public void toMainMenu(int soundKey) throws Exception {
		for (int i = 0; i < 30 && getInt("phase") != 4; i++) key(FIRE);
		key(soundKey);
		if (!waitFor(() -> {
			try {
				if (getInt("loadPhase") == 3) return true;
				key(FIRE);
				return false;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 15000)) throw new AssertionError("the main menu did not open");
	}

	public void press(int key) throws Exception { invoke(canvas, "keyPressed", key); }

	public void release(int key) throws Exception { invoke(canvas, "keyReleased", key); }

	/** Presses and releases a key, giving the game loop time to see each: 120 ms and a whole frame. */
	public void key(int key) throws Exception {
		press(key);
		frames(120);
		release(key);
		frames(120);
	}

	/** Sleeps, then waits until a frame has run whole since the call (the loop and paint count one each), unless hidden. */
	void frames(long millis) throws Exception {
		int frame = getInt("frameCount");
		Thread.sleep(millis);
		waitFor(() -> {
			try {
				return getInt("frameCount") > frame + 2 || (Boolean) get("hidden");
			} catch (Exception e) {
				return false;
			}
		}, 5000);
	}

	public void keys(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) key(key);
	}

	/** A field of the canvas, or of the objects it reaches: "player.charBuffer". */
	public Object get(String path) throws Exception {
		Object o = canvas;
		for (String name : path.split("\\.")) o = field(o, name);
		return o;
	}

	public int getInt(String path) throws Exception { return ((Number) get(path)).intValue(); }

	public void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		Object o = dot < 0 ? canvas : get(path.substring(0, dot));
		find(o.getClass(), path.substring(dot + 1)).set(o, value);
	}

	/** Calls a method of the canvas (or of the object given first) by name and argument count. */
	public Object call(String name, Object... args) throws Exception { return invoke(canvas, name, args); }

	public static Object invoke(Object target, String name, Object... args) throws Exception {
		for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
			for (Method m : c.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length) {
					m.setAccessible(true);
					// a method handle, not Method.invoke: after 15 calls Method.invoke spins an accessor class, which
					// MicroEmulator's class loader cannot load (IllegalAccessError)
					try {
						MethodHandle h = MethodHandles.lookup().unreflect(m);
						return (Modifier.isStatic(m.getModifiers()) ? h : h.bindTo(target)).invokeWithArguments(args);
					} catch (Exception | Error e) {
						throw e;
					} catch (Throwable t) {
						throw new RuntimeException(t);
					}
				}
		throw new NoSuchMethodException(name);
	}

	public static Object field(Object o, String name) throws Exception {
		if (o.getClass().isArray()) return Array.get(o, Integer.parseInt(name));
		return find(o.getClass(), name).get(o);
	}

	private static Field find(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass())
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		throw new NoSuchFieldException(name);
	}

	/** Waits until the condition holds; false when it did not within the time. */
	public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(50);
		}
		return true;
	}

	/**
	 * Waits until the canvas field reaches the value, then until the game thread has ended that frame (a state is set
	 * before the setup that goes with it), unless the game is hidden.
	 */
	public boolean waitFor(String path, Object value, long millis) throws Exception {
		if (!waitFor(() -> {
			try {
				return value.equals(get(path));
			} catch (Exception e) {
				return false;
			}
		}, millis)) return false;
		int frame = getInt("frameCount");
		waitFor(() -> {
			try {
				return getInt("frameCount") > frame || (Boolean) get("hidden"); // the hidden loop counts no frames
			} catch (Exception e) {
				return false;
			}
		}, 5000);
		return true;
	}

	/** Waits for the canvas field holding a screen to be the current one (leaving the race releases it, with several System.gc() calls). */
	public void screen(String name) throws Exception {
		if (!waitFor(() -> {
			try {
				return get(name) == get("currentScreen");
			} catch (Exception e) {
				return false;
			}
		}, 5000)) throw new AssertionError(name);
	}

	/** Pauses the race (left soft), runs the action on the halted race, resumes (the pause menu's first entry). */
	public void paused(Runnable action) throws Exception {
		for (int i = 0; i < 5 && getInt("gameState") != 3; i++) key(SOFT_LEFT);
		if (getInt("gameState") != 3) throw new AssertionError("not paused");
		Thread.sleep(500); // the pause menu's key gate
		action.run();
		key(FIRE);
		if (getInt("gameState") != 1) throw new AssertionError("not resumed");
	}

	/** The first record of a record store the game wrote, or null when there is none. */
	public static byte[] record(String store) throws Exception {
		String[] names = RecordStore.listRecordStores();
		if (names == null || !java.util.Arrays.asList(names).contains(store)) return null;
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}
}
