package melmerix;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Proxy;
import java.util.function.Predicate;

import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The program's own start, with the test playing the Web Start host's part. */
class StartTest {

    /** Plays the host: answers BasicService (online) and SingleInstanceService lookups. */
    static void installHost() {
        ServiceManager.setServiceManagerStub(new ServiceManagerStub() {
            public Object lookup(String name) {
                Class<?> type;
                try {
                    type = Class.forName(name);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException(name);
                }
                return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { type },
                        (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE : null);
            }

            public String[] getServiceNames() {
                return new String[] { "javax.jnlp.BasicService", "javax.jnlp.SingleInstanceService" };
            }
        });
    }

    static <T extends Window> T awaitWindow(Class<T> type, Predicate<T> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing() && condition.test(type.cast(w))) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    @Test
    void startShowsMainWindowAndLoginDialogThenConnecting() throws Exception {
        installHost();
        melmeRix.main(new String[] { "server=localhost", "room=1" });

        LoginDialog login = awaitWindow(LoginDialog.class, d -> true);
        assertNotNull(login, "login dialog shown");
        assertTrue(login.getOwner() instanceof MainFrame && login.getOwner().isShowing(), "main window shown");

        SwingUtilities.invokeAndWait(() -> {
            login.userNameField.setText("alice");
            login.okButton.doClick();
        });
        // No server listens here: the connect cycle starts and shows its dialog.
        assertNotNull(awaitWindow(ConnectingDialog.class, d -> true), "connecting dialog shown");
    }
}
