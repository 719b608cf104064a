import org.junit.Test;
public class SmokeTryTest {
    @Test public void tryStart() throws Exception {
        Emulator e = Emulator.start(true);
        Thread.sleep(3000);
        System.out.println("canvas=" + e.canvas() + " loader=" + e.loader + " state=" + Emulator.field(e.screen(), "state"));
        e.stop();
    }
}
