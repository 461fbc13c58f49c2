package melmerix;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SessionTest {
    @Test
    void bothClientsListEveryone() throws Exception {
        try (Conference c = new Conference()) {
            MainFrame alice = c.join("alice");
            MainFrame bob = c.join("bob");
            Conference.await(() -> Conference.call(() -> alice.getParticipant(bob.clientId) != null));
            assertEquals("bob", Conference.call(() -> alice.getParticipant(bob.clientId).name));
            assertEquals("alice", Conference.call(() -> bob.getParticipant(alice.clientId).name));
        }
    }
}
