package melmerix;

import static org.junit.jupiter.api.Assertions.fail;

import java.applet.AudioClip;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import melmerix.server.ConferenceServer;

/**
 * Test harness: the server replacement in this JVM on loopback, and clients that join it as the
 * program joins them (the first through melmeRix's own start, later ones as further MainFrames).
 * The first client is melmeRix's main window: closing it ends the process, so tests leave it open.
 */
final class Conference implements AutoCloseable {
    final ConferenceServer server;
    final List<MainFrame> clients = new ArrayList<>();

    Conference() throws Exception {
        StartTest.installHost();
        server = new ConferenceServer(ConferenceServer.PORT, ConferenceServer.HTTP_PORT);
        server.start();
    }

    /** Joins room 1 as user; returns once the client holds its own entry of the user list. */
    MainFrame join(String user) throws Exception {
        if (clients.isEmpty()) {
            melmeRix.main(new String[] { "server=localhost", "room=1", "user=" + user, "pass=" });
            clients.add(await(() -> melmeRix.app.mainWindow));
        } else {
            melmeRix.user = user;
            clients.add(call(() -> {
                MainFrame frame = new MainFrame();
                frame.setVisible(true);
                return frame;
            }));
        }
        MainFrame frame = clients.get(clients.size() - 1);
        await(() -> call(() -> frame.selfUser != null && user.equals(frame.selfUser.name)));
        return frame;
    }

    /** Waits until every client lists every other. */
    void awaitEveryoneListed() throws Exception {
        for (MainFrame f : clients) {
            for (MainFrame g : clients) {
                await(() -> call(() -> f.getParticipant(g.clientId) != null));
            }
        }
    }

    /** Runs on the event thread and returns its result. */
    static <T> T call(Callable<T> task) throws Exception {
        Object[] result = new Object[1];
        Exception[] failure = new Exception[1];
        EventQueue.invokeAndWait(() -> {
            try {
                result[0] = task.call();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    static void run(Runnable task) throws Exception {
        EventQueue.invokeAndWait(task);
    }

    /** Waits up to 15 s for a non-null, non-false value. */
    static <T> T await(Callable<T> condition) throws Exception {
        for (int i = 0; i < 150; i++) {
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(100);
        }
        fail("condition not met in 15 s");
        return null;
    }

    /** A field the program keeps private. */
    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Puts a counter in place of one of the frame's sound clips (no sound device here). */
    static AtomicInteger countPlays(MainFrame frame, String clip) throws Exception {
        AtomicInteger plays = new AtomicInteger();
        Field f = MainFrame.class.getDeclaredField(clip);
        f.setAccessible(true);
        f.set(frame, Proxy.newProxyInstance(Conference.class.getClassLoader(), new Class<?>[] { AudioClip.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("play")) {
                        plays.incrementAndGet();
                    }
                    return null;
                }));
        return plays;
    }

    /** The first component of the type in root's tree, root included. */
    static <T extends Component> T find(Component root, Class<T> type) {
        return find(root, type, t -> true);
    }

    /** The first component of the type in root's tree, root included, that passes the test. */
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Component root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test((T) root)) {
            return (T) root;
        }
        for (Component child : root instanceof Container ? ((Container) root).getComponents() : new Component[0]) {
            T found = find(child, type, test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void close() throws Exception {
        server.close();
    }
}
