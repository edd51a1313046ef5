import org.junit.After;
import org.junit.Test;

public class StartTest {
    @After
    public void stop() {
        Phone.stop();
    }

    @Test
    public void leavesTheLoadingScreen() {
        Phone.start();
        Phone.waitFor("Game.screenState to leave 1 (loading)", 30_000, () -> Phone.getInt("Game.screenState") != 1);
    }
}
