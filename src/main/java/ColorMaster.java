/*
 * A Stroop-effect reaction game built on JavaFX: each question draws a color word in a different
 * ink color, and the player picks one of four colors by button or by keys 1–4. The answer is
 * either the ink color or the written word, depending on the chosen mode. start builds the window
 * and a per-frame AnimationTimer. startGame resets the counters and calls showNextQuestion. Each
 * answer or time-out goes through nextQuestion, which runs endGame after TOTAL_QUESTIONS. endGame
 * scores the round, saves it to records.csv in accuracy order, and draws the result. The isPlaying
 * flag gates the timer, the keys and checkAnswer.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Random;

import javafx.animation.AnimationTimer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.Stage;

public class ColorMaster extends Application {

    // --- 定数・変数定義 ---
    private final int CANVAS_WIDTH = 600;
    /**
     * Drawing coordinates elsewhere are fixed pixel positions chosen to fit inside these bounds,
     * for example the question counter at x=500 and the big word at x=220, y=155.
     */
    private final int CANVAS_HEIGHT = 250; 
    /**
     * Length of one round: showNextQuestion ends the game once currentQuestion reaches this, and
     * endGame divides correct answers by it to get accuracy.
     */
    private final int TOTAL_QUESTIONS = 10;
    
    // 色の定義（内部処理用）
    private final String[] COLOR_NAMES = {"あか", "あお", "きいろ", "みどり"};
    /**
     * COLOR_NAMES, COLORS, COLOR_KEYS and answerButtons are parallel arrays, so index i is at once
     * a word, an ink, a key and a button, and answers are checked by comparing indexes alone.
     */
    private final Color[] COLORS = {Color.RED, Color.BLUE, Color.GOLD, Color.GREEN};
    /**
     * Compared against KeyEvent.getText(), so index 0 is chosen by typing "1" and index 3 by
     * typing "4".
     */
    private final String[] COLOR_KEYS = {"1", "2", "3", "4"}; // キーボード用

    // ゲーム状態
    private boolean isPlaying = false;
    /**
     * Zero-based count of questions already answered or timed out; drawQuestion shows it plus one,
     * and updateScoreLabel shows it as the denominator.
     */
    private int currentQuestion = 0;
    private int correctAnswers = 0;
    /**
     * Index into COLORS for the ink; showNextQuestion keeps it different from currentNameIndex, so
     * the ink never matches the word.
     */
    private int currentColorIndex; // 文字の色
    private int currentNameIndex;  // 書かれている色名
    /**
     * Wall-clock milliseconds when the current question was drawn; both the timer and checkAnswer
     * subtract it to measure elapsed time.
     */
    private long questionStartTime;
    /**
     * Gets one entry per question: the measured duration on an answer, or the full timeLimit on a
     * time-out, so a finished round holds TOTAL_QUESTIONS entries.
     */
    private ArrayList<Long> reactionTimes = new ArrayList<>();
    
    // 設定
    private boolean answerColorMode = true; // true: 色を答える、false: 色名を答える
    /**
     * Set only by the difficulty radio buttons, which are disabled during a round, so one limit
     * applies to every question of a round.
     */
    private int timeLimit = 3000; // ミリ秒

    // UIコンポーネント
    private Canvas canvas;
    private GraphicsContext gc;
    private Label scoreLabel;
    private Label timerLabel;
    private Label resultLabel;
    private TextField nameField;
    private Button startButton;
    /**
     * Sized from COLOR_NAMES so there is exactly one answer button per color.
     */
    private Button[] answerButtons = new Button[COLOR_NAMES.length];
    private RadioButton rbEasy, rbNormal, rbHard;
    
    // タイマー
    private AnimationTimer gameTimer;
    private Random random = new Random();

    // データ保存
    private final String RECORD_FILE = "records.csv";
    /**
     * Each entry holds the comma-split fields of one CSV row: name, accuracy, mean milliseconds,
     * and usually a date. The list is kept sorted by accuracy, highest first, so index 0 is the
     * leader shown at the top of the ranking.
     */
    private ArrayList<String[]> records = new ArrayList<>();

    @Override
    public void start(Stage stage) {
        stage.setTitle("カラーマスター - 色識別トレーニング");
        
        // Must run before drawWelcomeScreen below so that the ranking panel already shows saved
        // records.
        loadRecords();

        // --- レイアウト ---
        VBox root = new VBox(10);
        root.setPadding(new Insets(10));
        root.setStyle("-fx-background-color: #2c3e50;");

        // メニューバー
        MenuBar menuBar = createMenuBar();

        // 設定パネル
        HBox settingsPanel = new HBox(20);
        settingsPanel.setAlignment(Pos.CENTER_LEFT);
        settingsPanel.setPadding(new Insets(5));
        
        Label difficultyLabel = new Label("難易度:");
        difficultyLabel.setTextFill(Color.WHITE);
        
        ToggleGroup diffGroup = new ToggleGroup();
        rbEasy = new RadioButton("初級(3秒)");
        rbNormal = new RadioButton("中級(2秒)");
        rbHard = new RadioButton("上級(1秒)");
        rbEasy.setToggleGroup(diffGroup);
        rbNormal.setToggleGroup(diffGroup);
        rbHard.setToggleGroup(diffGroup);
        rbEasy.setSelected(true);
        rbEasy.setTextFill(Color.WHITE);
        rbNormal.setTextFill(Color.WHITE);
        rbHard.setTextFill(Color.WHITE);
        
        // The 3000 ms easy limit matches the field's initial value, so the default selection and
        // the starting limit agree.
        rbEasy.setOnAction(e -> timeLimit = 3000);
        rbNormal.setOnAction(e -> timeLimit = 2000);
        rbHard.setOnAction(e -> timeLimit = 1000);
        
        scoreLabel = new Label("スコア: 0/0");
        scoreLabel.setTextFill(Color.WHITE);
        scoreLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        
        timerLabel = new Label("残り: --");
        timerLabel.setTextFill(Color.YELLOW);
        timerLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        
        settingsPanel.getChildren().addAll(difficultyLabel, rbEasy, rbNormal, rbHard, new Separator(Orientation.VERTICAL), scoreLabel, timerLabel);

        // メインゲーム領域（Canvas）
        canvas = new Canvas(CANVAS_WIDTH, CANVAS_HEIGHT);
        gc = canvas.getGraphicsContext2D();
        // Needs gc assigned on the line above and the records loaded earlier.
        drawWelcomeScreen();
        
        StackPane gamePane = new StackPane(canvas);
        gamePane.setStyle("-fx-background-color: #34495e; -fx-background-radius: 10;");
        gamePane.setPadding(new Insets(10));

        // 解答ボタンパネル
        HBox answerPanel = new HBox(15);
        answerPanel.setAlignment(Pos.CENTER);
        
        // The loop index is copied into a final local so each button's handler captures its own
        // color index.
        for (int i = 0; i < answerButtons.length; i++) {
            final int index = i;
            answerButtons[i] = new Button(COLOR_NAMES[i] + " (" + (i+1) + ")");
            answerButtons[i].setPrefSize(120, 50);
            answerButtons[i].setFont(Font.font("Arial", FontWeight.BOLD, 14));
            // toHex turns the JavaFX Color into a CSS hex string, because setStyle takes CSS text
            // and not a Color object.
            answerButtons[i].setStyle("-fx-background-color: " + toHex(COLORS[i]) + "; -fx-text-fill: white;");
            answerButtons[i].setOnAction(e -> checkAnswer(index));
            // All answer buttons stay disabled until startGame enables them, so no answer can
            // arrive outside a round.
            answerButtons[i].setDisable(true);
            
            // ショートカットキー表示
            Tooltip tooltip = new Tooltip("キー「" + (i+1) + "」でも回答できます");
            Tooltip.install(answerButtons[i], tooltip);
            
            answerPanel.getChildren().add(answerButtons[i]);
        }

        // 結果・入力パネル
        GridPane infoPanel = new GridPane();
        infoPanel.setHgap(10);
        infoPanel.setVgap(5);
        infoPanel.setPadding(new Insets(10));
        infoPanel.setStyle("-fx-background-color: #1a252f; -fx-background-radius: 5;");
        
        Label nameLabel = new Label("名前:");
        nameLabel.setTextFill(Color.WHITE);
        nameField = new TextField();
        nameField.setPromptText("記録用の名前を入力");
        nameField.setPrefWidth(150);
        
        resultLabel = new Label("結果: ---");
        resultLabel.setTextFill(Color.LIGHTGREEN);
        resultLabel.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        
        infoPanel.add(nameLabel, 0, 0);
        infoPanel.add(nameField, 1, 0);
        infoPanel.add(resultLabel, 2, 0);

        // ボタンパネル
        HBox buttonPanel = new HBox(10);
        buttonPanel.setAlignment(Pos.CENTER);
        
        startButton = new Button("ゲーム開始");
        startButton.setPrefSize(170, 45);
        startButton.setFont(Font.font("Arial", FontWeight.BOLD, 16));
        startButton.setStyle("-fx-background-color: #27ae60; -fx-text-fill: white;");
        startButton.setOnAction(e -> startGame());
        // loadImage returns null when the resource is absent, and in that case the button keeps
        // its text only.
        Image startIcon = loadImage("color_icon.png");
        if (startIcon != null) {
            ImageView iconView = new ImageView(startIcon);
            iconView.setFitWidth(28);
            iconView.setFitHeight(28);
            startButton.setGraphic(iconView);
        }

        Button resetButton = new Button("リセット");
        resetButton.setPrefSize(100, 40);
        resetButton.setStyle("-fx-background-color: #e74c3c; -fx-text-fill: white;");
        resetButton.setOnAction(e -> resetGame());
        
        buttonPanel.getChildren().addAll(startButton, resetButton);

        // 全体組み立て
        root.getChildren().addAll(menuBar, settingsPanel, gamePane, answerPanel, infoPanel, buttonPanel);

        Scene scene = new Scene(root, 650, 520); 
        
        // キーボード操作
        scene.setOnKeyPressed(this::handleKeyPress);

        // ゲームタイマー
        gameTimer = new AnimationTimer() {
            // Called once per rendered frame on the FX thread, so it can update labels and call
            // game methods directly.
            @Override
            public void handle(long now) {
                if (isPlaying) {
                    // Uses System.currentTimeMillis instead of the nanosecond argument so that it
                    // shares a clock with questionStartTime.
                    long elapsed = System.currentTimeMillis() - questionStartTime;
                    long remaining = timeLimit - elapsed;

                    // Example: with timeLimit 2000 and 2016 ms elapsed, remaining is −16, so 2000
                    // is recorded and the game moves on.
                    if (remaining <= 0) {
                        // 時間切れ
                        reactionTimes.add((long)timeLimit); // 最大時間を記録
                        // showNextQuestion resets questionStartTime, so the same question cannot
                        // time out twice. After the last question, endGame clears isPlaying and
                        // stops the timer.
                        nextQuestion();
                    } else {
                        // UI更新
                        timerLabel.setText(String.format("残り: %.1f秒", remaining / 1000.0));
                    }
                }
            }
        };

        stage.setScene(scene);
        stage.show();
    }

    // --- メニュー作成メソッド ---
    private MenuBar createMenuBar() {
        MenuBar menuBar = new MenuBar();
        
        // ゲームメニュー
        Menu gameMenu = new Menu("ゲーム");
        MenuItem startItem = new MenuItem("開始");
        // createMenuIcon returns null for a missing file, and passing null here just leaves the
        // item without an icon.
        startItem.setGraphic(createMenuIcon("icon_play.png"));
        startItem.setOnAction(e -> startGame());
        
        MenuItem resetItem = new MenuItem("リセット");
        resetItem.setGraphic(createMenuIcon("icon_reset.png"));
        resetItem.setOnAction(e -> resetGame());
        
        MenuItem exitItem = new MenuItem("終了");
        exitItem.setGraphic(createMenuIcon("icon_exit.png"));
        exitItem.setOnAction(e -> Platform.exit());
        
        gameMenu.getItems().addAll(startItem, resetItem, new SeparatorMenuItem(), exitItem);
        
        // モードメニュー
        Menu modeMenu = new Menu("モード");
        RadioMenuItem colorMode = new RadioMenuItem("文字の色を答える");
        RadioMenuItem nameMode = new RadioMenuItem("色名を答える");
        ToggleGroup modeGroup = new ToggleGroup();
        colorMode.setToggleGroup(modeGroup);
        nameMode.setToggleGroup(modeGroup);
        colorMode.setSelected(true);
        
        // While idle, the welcome screen is redrawn. During a round, the next drawQuestion shows
        // the new prompt, and checkAnswer reads the mode at the moment of answering.
        colorMode.setOnAction(e -> { answerColorMode = true; updateModeDisplay(); });
        nameMode.setOnAction(e -> { answerColorMode = false; updateModeDisplay(); });
        modeMenu.getItems().addAll(colorMode, nameMode);
        
        // ヘルプメニュー
        Menu helpMenu = new Menu("ヘルプ");
        MenuItem howToItem = new MenuItem("遊び方");
        howToItem.setGraphic(createMenuIcon("icon_help.png"));
        howToItem.setOnAction(e -> showHowToPlay());
        helpMenu.getItems().add(howToItem);
        
        menuBar.getMenus().addAll(gameMenu, modeMenu, helpMenu);
        return menuBar;
    }
    
    /**
     * Wraps loadImage and scales the picture to a 16×16 menu icon. It returns null when the image
     * cannot be loaded.
     */
    private ImageView createMenuIcon(String fileName) {
        Image icon = loadImage(fileName);
        if (icon != null) {
            ImageView view = new ImageView(icon);
            view.setFitWidth(16);
            view.setFitHeight(16);
            return view;
        }
        return null;
    }

    // --- ゲームロジック ---
    private void startGame() {
        // Both the start button and the menu item call this, so the guard stops a second start
        // from resetting a round that is already running.
        if (isPlaying) return;
        isPlaying = true;
        currentQuestion = 0;
        correctAnswers = 0;
        reactionTimes.clear();
        
        for (Button btn : answerButtons) btn.setDisable(false);
        rbEasy.setDisable(true);
        rbNormal.setDisable(true);
        rbHard.setDisable(true);
        startButton.setDisable(true);
        
        // handle runs only on later frames, after showNextQuestion below has already stamped
        // questionStartTime for the first question.
        gameTimer.start();
        showNextQuestion();
    }

    private void showNextQuestion() {
        // currentQuestion is incremented before this check, so after the tenth answer it equals 10
        // and the round ends here.
        if (currentQuestion >= TOTAL_QUESTIONS) {
            endGame();
            return;
        }

        // 問題の生成
        currentNameIndex = random.nextInt(COLOR_NAMES.length);
        // 文字の色は色名と異なる色をランダムに選ぶ
        do {
            // Rejection loop: with four colors, each draw succeeds with probability 3/4, so on
            // average it takes about 1.33 draws.
            currentColorIndex = random.nextInt(COLORS.length);
        } while (currentColorIndex == currentNameIndex);

        // The question is drawn before the timestamp is taken, so rendering time is not counted
        // against the player.
        drawQuestion();
        questionStartTime = System.currentTimeMillis();
        updateScoreLabel();
    }

    /**
     * Clears the canvas and paints the mode prompt, the question counter and the colored word. The
     * ink comes from currentColorIndex and the text from currentNameIndex.
     */
    private void drawQuestion() {
        // 背景クリア
        gc.setFill(Color.web("#34495e"));
        gc.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        
        // モード説明を表示
        gc.setFill(Color.LIGHTGRAY);
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 14));
        String modeText = answerColorMode ? "【文字の色を答えてください】" : "【書いてある色名を答えてください】";
        gc.fillText(modeText, 20, 30);
        // The zero-based currentQuestion plus one, so the first question reads "1/10".
        gc.fillText("問題 " + (currentQuestion + 1) + "/" + TOTAL_QUESTIONS, 500, 30);
        
        // テキスト描画
        gc.setFill(COLORS[currentColorIndex]);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 80));
        
        String text = COLOR_NAMES[currentNameIndex];
        // 中央配置（簡易）
        gc.fillText(text, 220, 155);
    }

    /**
     * Records how long the player took, scores the choice against the current mode, and advances.
     * This is shared by the button clicks and handleKeyPress.
     */
    private void checkAnswer(int userSelection) {
        if (!isPlaying) return;
        
        long duration = System.currentTimeMillis() - questionStartTime;
        reactionTimes.add(duration);

        // Example: the word あお (name 1) drawn in RED (color 0) expects 0 in ink-color mode and 1
        // in word mode.
        int correctIndex = answerColorMode ? currentColorIndex : currentNameIndex;
        
        if (userSelection == correctIndex) {
            correctAnswers++;
        }
        
        nextQuestion();
    }

    /**
     * Single place that advances the counter, used by both answers and time-outs, so neither path
     * can skip or repeat a question.
     */
    private void nextQuestion() {
        currentQuestion++;
        showNextQuestion();
    }

    /**
     * Unlocks the controls that startGame locked, then computes the score, saves it and draws the
     * result screen.
     */
    private void endGame() {
        isPlaying = false;
        gameTimer.stop();
        
        for (Button btn : answerButtons) btn.setDisable(true);
        rbEasy.setDisable(false);
        rbNormal.setDisable(false);
        rbHard.setDisable(false);
        startButton.setDisable(false);
        updateScoreLabel();
        
        // スコア計算
        double avgTime = reactionTimes.stream().mapToLong(Long::longValue).average().orElse(0);
        // Example: 7 correct out of 10 gives (7 / 10.0) * 100 = 70.0, printed as "70%".
        double accuracy = (correctAnswers / (double)TOTAL_QUESTIONS) * 100;
        
        // An empty name field falls back to the default player name for both the label and the
        // saved record.
        String playerName = nameField.getText().isEmpty() ? "プレイヤー" : nameField.getText();
        resultLabel.setText(String.format("%s: 正答率 %.0f%% | 平均反応 %.0fms", playerName, accuracy, avgTime));
        
        // 保存
        saveRecord(playerName, accuracy, avgTime);
        
        // 結果画面表示
        drawResultScreen(accuracy, avgTime);
        timerLabel.setText("終了!");
    }

    /**
     * Repaints the canvas with the counts and a rank.
     */
    private void drawResultScreen(double accuracy, double avgTime) {
        gc.setFill(Color.web("#34495e"));
        gc.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        
        gc.setFill(Color.WHITE);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 36));
        gc.fillText("結果発表", 220, 50);
        
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        gc.setFill(Color.LIGHTGREEN);
        gc.fillText(String.format("正答数: %d / %d", correctAnswers, TOTAL_QUESTIONS), 180, 110);
        gc.fillText(String.format("正答率: %.0f%%", accuracy), 180, 150);
        gc.setFill(Color.YELLOW);
        gc.fillText(String.format("平均反応時間: %.0f ms", avgTime), 180, 190);
        
        // ランク判定
        String rank;
        // S needs both conditions, so 100% with a 1200 ms mean drops to A. Lower ranks look at
        // accuracy alone.
        if (accuracy >= 90 && avgTime < 1000) rank = "S ランク - 素晴らしい！";
        else if (accuracy >= 80) rank = "A ランク - とても良い！";
        else if (accuracy >= 60) rank = "B ランク - 良い！";
        else rank = "C ランク - もう少し練習！";
        
        gc.setFill(Color.ORANGE);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 20));
        gc.fillText(rank, 180, 230);
    }

    /**
     * Draws the title, a usage hint and up to five ranking rows from the records list, which is
     * already sorted.
     */
    private void drawWelcomeScreen() {
        gc.setFill(Color.web("#34495e"));
        gc.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        
        gc.setFill(Color.WHITE);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 28));
        gc.fillText("カラーマスター", 30, 40);
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 12));
        gc.setFill(Color.LIGHTGRAY);
        gc.fillText("「ゲーム開始」またはメニューからスタート / キー 1-4 でも回答可能", 30, 65);
        
        // ランキング表示
        gc.setFill(Color.GOLD);
        gc.setFont(Font.font("Arial", FontWeight.BOLD, 16));
        gc.fillText("🏆 ランキング TOP 5", 380, 40);
        gc.setFont(Font.font("Arial", FontWeight.NORMAL, 12));
        
        if (records.isEmpty()) {
            gc.setFill(Color.GRAY);
            gc.fillText("まだ記録がありません", 380, 70);
        } else {
            // Caps the list at five rows, or fewer when fewer records exist.
            int showCount = Math.min(5, records.size());
            for (int i = 0; i < showCount; i++) {
                String[] r = records.get(i);
                // The first three rows get gold, silver and bronze colors, and any other row gets
                // light gray.
                Color color = (i == 0) ? Color.GOLD : (i == 1) ? Color.SILVER : (i == 2) ? Color.web("#CD7F32") : Color.LIGHTGRAY;
                gc.setFill(color);
                // Accuracy and milliseconds are printed exactly as stored. saveRecord writes them
                // already rounded to whole numbers.
                gc.fillText(String.format("%d. %s - %s%% / %sms", i + 1, r[0], r[1], r[2]), 380, 70 + (i * 20));
            }
        }
    }

    /**
     * Maps the typed character to a color index through COLOR_KEYS and forwards it to checkAnswer.
     * Any other key is ignored.
     */
    private void handleKeyPress(KeyEvent e) {
        if (!isPlaying) return;
        String code = e.getText();
        for (int i=0; i<COLOR_KEYS.length; i++) {
            if (code.equals(COLOR_KEYS[i])) {
                checkAnswer(i);
                break;
            }
        }
    }

    /**
     * Returns the game to idle like endGame, but unlike endGame it saves no record and draws the
     * welcome screen instead of a result.
     */
    private void resetGame() {
        isPlaying = false;
        gameTimer.stop();
        currentQuestion = 0;
        correctAnswers = 0;
        reactionTimes.clear();
        
        for (Button btn : answerButtons) btn.setDisable(true);
        rbEasy.setDisable(false);
        rbNormal.setDisable(false);
        rbHard.setDisable(false);
        startButton.setDisable(false);
        
        scoreLabel.setText("スコア: 0/0");
        timerLabel.setText("残り: --");
        resultLabel.setText("結果: ---");
        
        drawWelcomeScreen();
    }

    /**
     * Shows correct answers over questions passed so far. Time-outs count in the denominator but
     * never in the numerator.
     */
    private void updateScoreLabel() {
        scoreLabel.setText(String.format("スコア: %d/%d", correctAnswers, currentQuestion));
    }
    
    /**
     * While idle, the welcome screen is redrawn. During a round nothing is drawn here, so the
     * current question stays on screen.
     */
    private void updateModeDisplay() {
        if (!isPlaying) drawWelcomeScreen();
    }
    
    private void showHowToPlay() {
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("遊び方");
        alert.setHeaderText("カラーマスター - 色識別トレーニング");
        alert.setContentText(
            "【ルール】\n" +
            "画面に表示される色付きの文字を見て、\n" +
            "「文字の色」または「書かれた色名」を答えます。\n\n" +
            "【操作方法】\n" +
            "・ボタンをクリック\n" +
            "・キーボード 1-4 を押す\n\n" +
            "【ストループ効果とは】\n" +
            "色名と文字色が異なると判断が遅れる現象です。\n" +
            "この訓練で認知能力を鍛えましょう！"
        );
        alert.showAndWait();
    }

    /**
     * Scales each 0–1 channel to 0–255 and prints it as two hex digits, so Color.RED (1, 0, 0)
     * becomes "#FF0000". Opacity is dropped.
     */
    private String toHex(Color color) {
        return String.format("#%02X%02X%02X",
            (int)(color.getRed() * 255),
            (int)(color.getGreen() * 255),
            (int)(color.getBlue() * 255));
    }

    /**
     * The class sits in the default package, so the relative name resolves at the root of the
     * classpath. Both a missing resource and a read error are logged and returned as null.
     */
    private Image loadImage(String fileName) {
        try (InputStream input = getClass().getResourceAsStream(fileName)) {
            if (input == null) {
                System.err.println("画像が見つかりません: " + fileName);
                return null;
            }
            // The stream is closed by try-with-resources once the Image constructor returns.
            return new Image(input);
        } catch (IOException e) {
            System.err.println("画像読み込みエラー: " + e.getMessage());
            return null;
        }
    }

    /**
     * Adds one row to the in-memory list, re-sorts it, and rewrites the whole CSV file from that
     * list.
     */
    private void saveRecord(String name, double accuracy, double avgTime) {
        // The timestamp has month, day, hour and minute but no year. It is stored as the fourth
        // field and is not used for sorting.
        String date = java.time.LocalDateTime.now().format(
            DateTimeFormatter.ofPattern("MM/dd HH:mm"));
        // 名前のカンマはCSVの区切りと衝突するため置き換える
        String[] record = {name.replace(",", " "), String.format("%.0f", accuracy), String.format("%.0f", avgTime), date};
        // Added to the list in memory first, so the ranking includes this round even if writing
        // the file fails.
        records.add(record);
        // 正答率の高い順にソート
        records.sort((a, b) -> Double.compare(Double.parseDouble(b[1]), Double.parseDouble(a[1])));
        // FileWriter without the append flag truncates the file, and the loop then writes back
        // every record in sorted order.
        try (PrintWriter pw = new PrintWriter(new FileWriter(RECORD_FILE))) {
            for (String[] r : records) {
                pw.println(String.join(",", r));
            }
        } catch (IOException e) {
            System.err.println("記録保存エラー: " + e.getMessage());
        }
    }

    private void loadRecords() {
        File file = new File(RECORD_FILE);
        // On first run no file exists, so the ranking starts empty.
        if (!file.exists()) return;
        try (BufferedReader br = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                // Rows with fewer than three fields are skipped, because the ranking reads indexes
                // 0 to 2. Rows written by saveRecord have four fields.
                if (parts.length >= 3) {
                    records.add(parts);
                }
            }
            // Same order as saveRecord, by accuracy descending. List.sort is stable, so rows with
            // equal accuracy keep their order from the file.
            records.sort((a, b) -> {
                double accA = Double.parseDouble(a[1]);
                double accB = Double.parseDouble(b[1]);
                return Double.compare(accB, accA);
            });
        } catch (IOException e) {
            System.err.println("記録読み込みエラー: " + e.getMessage());
        }
    }

    /**
     * Application.launch creates this class and calls start on the JavaFX application thread.
     */
    public static void main(String[] args) {
        launch(args);
    }
}
