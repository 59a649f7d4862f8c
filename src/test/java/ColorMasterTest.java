/*
 * Drives a real ColorMaster window through TestFX. Before each test, start rewrites records.csv
 * and launches the app on the stage TestFX supplies, so every test opens on an idle game over the
 * same records. Tests locate answer buttons by their "(n)" suffix and labels by a text fragment.
 * They read the private question indices by reflection to click a right or a deliberately wrong
 * answer.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * One test a job of ColorMaster, driving the real window. The working directory is target/, and
 * every test starts from the same records.csv: rows out of order and one row too short.
 */
class ColorMasterTest extends ApplicationTest {

    private static final Path RECORDS = Path.of("records.csv");
    /**
     * Reading the expected file below: bob (50) precedes ann (80), and "short,70" has too few
     * fields and does not reappear after a game is saved.
     */
    private static final String EARLIER_RECORDS = "bob,50,900,01/01 10:00\nshort,70\nann,80,800,01/02 10:00\n";

    private Stage stage;
    private ColorMaster app;

    @Override
    public void start(Stage stage) throws Exception {
        // Written before the app starts, so the app loads these rows and not what an earlier test
        // saved.
        Files.writeString(RECORDS, EARLIER_RECORDS);
        this.stage = stage;
        app = new ColorMaster();
        app.start(stage);
    }

    /** The private question state: currentColorIndex (ink) or currentNameIndex (word). */
    private int index(String field) throws ReflectiveOperationException {
        Field f = ColorMaster.class.getDeclaredField(field);
        // The fields are private, so getInt fails without this. A renamed field makes
        // getDeclaredField throw.
        f.setAccessible(true);
        return f.getInt(app);
    }

    private Button answerButton(int i) {
        // Buttons are labelled ending in "(1)" to "(4)", so a 0-based index i maps to "(i+1)".
        return lookup((Button b) -> b.getText().endsWith("(" + (i + 1) + ")")).query();
    }

    /** Clicks the button that the field names, or the next one over for a wrong answer. */
    private void answer(String field, boolean right) throws ReflectiveOperationException {
        // A wrong answer takes the next of the four buttons, wrapping around: index 3 gives (3 +
        // 1) % 4 = 0, button "(1)". It therefore always differs from the field's index.
        clickOn(answerButton((index(field) + (right ? 0 : 1)) % 4));
    }

    /** The text of the label that shows the given part. */
    private String shown(String part) {
        // The fragment must occur in only one label, because the first match is returned.
        return lookup((Labeled l) -> l.getText().contains(part)).queryLabeled().getText();
    }

    private void startFromMenu() {
        clickOn("ゲーム").clickOn("開始");
    }

    @Test
    void startShowsTheWindowWithItsIcons() {
        assertEquals("カラーマスター - 色識別トレーニング", stage.getTitle());
        // Before a game starts, all four answer buttons are disabled.
        for (int i = 0; i < 4; i++) assertTrue(answerButton(i).isDisabled());
        Button start = lookup("ゲーム開始").queryButton();
        assertFalse(start.isDisabled());
        ImageView icon = (ImageView) start.getGraphic();
        assertFalse(icon.getImage().isError());
        // Every plain menu item must carry an icon. Separators and radio items have none, and the
        // item's text names any failure.
        lookup(".menu-bar").queryAs(MenuBar.class).getMenus().forEach(m -> m.getItems().stream()
            .filter(item -> !(item instanceof SeparatorMenuItem || item instanceof RadioMenuItem))
            .forEach(item -> assertNotNull(item.getGraphic(), item.getText())));
    }

    @Test
    void playTenRightAnswersAndIgnoreASecondStart() throws Exception {
        clickOn(".text-field").write("tester");
        clickOn("ゲーム開始");
        answer("currentColorIndex", true);
        // Starting again mid-game is ignored: the score stays 1/1 instead of returning to 0/0.
        startFromMenu();
        assertEquals("スコア: 1/1", shown("スコア"));
        for (int i = 1; i < 10; i++) answer("currentColorIndex", true);
        assertTrue(shown("正答率").startsWith("tester: 正答率 100% | 平均反応 "));
    }

    @Test
    void keysOneToFourAnswerAndOtherKeysDoNothing() throws Exception {
        clickOn("ゲーム開始");
        // The key for the ink's 1-based number: ink index 2 types "3".
        type(KeyCode.getKeyCode(String.valueOf(index("currentColorIndex") + 1)));
        assertEquals("スコア: 1/1", shown("スコア"));
        // Only keys 1 to 4 answer, so 5 leaves the score unchanged.
        type(KeyCode.DIGIT5);
        assertEquals("スコア: 1/1", shown("スコア"));
        // (index + 1) % 4 + 1 is the next button: index 3 gives 1, a miss, so 2 questions with 1
        // right.
        type(KeyCode.getKeyCode(String.valueOf((index("currentColorIndex") + 1) % 4 + 1)));
        assertEquals("スコア: 1/2", shown("スコア"));
    }

    @Test
    void hardTimesOutEachQuestionAndLocksTheRadios() throws Exception {
        RadioButton hard = lookup("上級(1秒)").queryAs(RadioButton.class);
        clickOn(hard);
        clickOn("ゲーム開始");
        assertTrue(hard.isDisabled());
        // Ten questions at one second each take about ten seconds unanswered, so 20 s leaves a
        // margin.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> lookup("終了!").tryQuery().isPresent());
        // Each timed-out question counts as 0% and 1000 ms toward the average.
        assertTrue(shown("正答率").endsWith("正答率 0% | 平均反応 1000ms"));
        assertFalse(hard.isDisabled());
    }

    @Test
    void nameModeScoresTheWordNotTheInk() throws Exception {
        clickOn("モード").clickOn("色名を答える");
        startFromMenu();
        answer("currentNameIndex", true);
        assertEquals("スコア: 1/1", shown("スコア"));
        answer("currentColorIndex", true);
        assertEquals("スコア: 1/2", shown("スコア"));
        // "リセット" is both a button and a menu item, so the lookup is narrowed to menu items.
        clickOn("ゲーム").clickOn(lookup(".menu-item").lookup("リセット").<Node>query());
        assertEquals("スコア: 0/0", shown("スコア"));
    }

    @Test
    void endWithoutANameShowsPlayerAndTheFinalScore() throws Exception {
        clickOn("ゲーム開始");
        answer("currentColorIndex", true);
        for (int i = 1; i < 10; i++) answer("currentColorIndex", false);
        // With the name field left empty, the summary uses "プレイヤー".
        assertTrue(shown("正答率").startsWith("プレイヤー: 正答率 10% | "));
        assertEquals("スコア: 1/10", shown("スコア"));
        assertFalse(lookup("ゲーム開始").queryButton().isDisabled());
    }

    @Test
    void finishedGameIsSavedAmongTheLoadedRecordsSortedByAccuracy() throws Exception {
        // The saved row shows this comma as a space, "a b", so it cannot split the CSV columns.
        clickOn(".text-field").write("a,b");
        clickOn("ゲーム開始");
        // The first 6 of 10 answers are right, which gives 60%.
        for (int i = 0; i < 10; i++) answer("currentColorIndex", i < 6);
        List<String> rows = Files.readAllLines(RECORDS);
        // Three rows: ann, the new game and bob. The short row is gone, and the rest sort by
        // accuracy, highest first.
        assertEquals(3, rows.size(), rows.toString());
        assertEquals("ann,80,800,01/02 10:00", rows.get(0));
        assertTrue(rows.get(1).startsWith("a b,60,"), rows.get(1));
        assertEquals("bob,50,900,01/01 10:00", rows.get(2));
    }

    @Test
    void resetAbandonsTheGameWithoutARecord() throws Exception {
        clickOn("ゲーム開始");
        answer("currentColorIndex", true);
        clickOn("リセット");
        // An abandoned game leaves the file exactly as written in start.
        assertEquals(EARLIER_RECORDS, Files.readString(RECORDS));
        assertEquals("スコア: 0/0", shown("スコア"));
        assertEquals("残り: --", shown("残り"));
        assertEquals("結果: ---", shown("結果"));
        for (int i = 0; i < 4; i++) assertTrue(answerButton(i).isDisabled());
        assertFalse(lookup("ゲーム開始").queryButton().isDisabled());
    }

    @Test
    void helpOpensTheRulesDialog() {
        clickOn("ヘルプ").clickOn("遊び方");
        Window dialog = window("遊び方");
        // The dialog's own button is searched from its scene root, not from the main window.
        clickOn(from(dialog.getScene().getRoot()).lookup(".button").queryButton());
        assertFalse(dialog.isShowing());
    }
}
