import java.util.concurrent.TimeUnit;

import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.robot.BaseRobot;
import org.testfx.util.WaitForAsyncUtils;

/** ゲーム > 終了 ends the JavaFX toolkit, so this runs in a JVM of its own (see the pom). */
class ExitTest {

    @Test
    void exitEndsTheProgram() throws Exception {
        FxToolkit.registerPrimaryStage();
        FxToolkit.setupApplication(ColorMaster::new);
        FxRobot robot = new FxRobot();
        robot.clickOn("ゲーム").moveTo("終了");
        // clickOn would wait for FX events that never come once the toolkit has ended.
        BaseRobot mouse = robot.robotContext().getBaseRobot();
        mouse.pressMouse(MouseButton.PRIMARY);
        mouse.releaseMouse(MouseButton.PRIMARY);
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> t.getName().equals("JavaFX Application Thread")));
    }
}
