import org.junit.Test;
public class SmokeTryTest {
    @Test public void tryStart() throws Exception {
        Emulator e = Emulator.start(true);
        for (int i = 0; i < 14; i++) {
            Thread.sleep(1000);
            Object p = e.panel();
            System.out.println("t=" + i + " state=" + Emulator.field(e.screen(), "state") + " panel=" + p + (p == null ? "" : " style=" + Emulator.field(p, "style") + " items=" + Emulator.field(p, "items")));
        }
        e.stop();
    }
}
