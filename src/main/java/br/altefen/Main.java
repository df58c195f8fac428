/*
 * Starts the exporter either from the command line, when any argument is given, or as a Swing
 * window otherwise. Both paths gather a file, an output folder, an optional password, fps, chunk
 * size and parity, then call `Exporter.export`. The password char array is zero-filled once the
 * export returns or fails, and on every early return in the window. The window runs the export in
 * a `SwingWorker` and pushes progress back to the event thread.
 */
package br.altefen;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;

/** Interface desktop simples e modo de linha de comando para gerar a pasta Qyficada. */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            // Any first argument other than `encode`, or fewer than three arguments, prints the
            // usage text and exits without an error.
            if (!args[0].equals("encode") || args.length < 3) {
                System.out.println("Uso: java -jar qyteficador.jar encode arquivo pasta-saida [fps] [chunk] [--plain] [--paridade=25]\nSem --plain, a senha é solicitada pelo console. --paridade define o % de qytes de paridade (fountain code).");
                return;
            }
            // `--plain` skips the password prompt and passes an empty array as the password.
            boolean plain = Arrays.asList(args).contains("--plain");
            char[] secret = new char[0];
            if (!plain) {
                if (System.console() == null) throw new IllegalStateException("Use um terminal interativo para informar a senha, ou --plain para modo sem criptografia.");
                // `readPassword` returns null at end of input, so the null check comes before the
                // length test.
                secret = System.console().readPassword("Senha (mínimo 12 caracteres): ");
                if (secret == null || secret.length < 12) throw new IllegalArgumentException("Senha obrigatória com 12 caracteres.");
            }
            try {
                // Positions 3 and 4 are read as fps and chunk only when they are not flags:
                // `encode f out --plain 256` gives fps 5 and chunk 256. A non-numeric value throws
                // `NumberFormatException`.
                int fps = args.length > 3 && !args[3].startsWith("--") ? Integer.parseInt(args[3]) : 5;
                int chunk = args.length > 4 && !args[4].startsWith("--") ? Integer.parseInt(args[4]) : 384;
                // The prefix `--paridade=` is 11 characters, so `--paridade=50` yields 50. Only
                // the first such flag counts.
                int redundancy = Arrays.stream(args).filter(a -> a.startsWith("--paridade=")).map(a -> Integer.parseInt(a.substring(11))).findFirst().orElse(Exporter.DEFAULT_REDUNDANCY);
                System.out.println(Exporter.export(Path.of(args[1]), Path.of(args[2]), secret, chunk, fps, redundancy, p -> {}));
            } finally { Arrays.fill(secret, '\0'); }
            return;
        }
        // Swing components are built on the event thread through `invokeLater`.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        SwingUtilities.invokeLater(Main::window);
    }

    private static void window() {
        var window = new JFrame("Qyteficador • piloto 0.2");
        window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        var panel = new JPanel(new GridBagLayout()); panel.setBorder(BorderFactory.createEmptyBorder(24, 24, 24, 24));
        var c = new GridBagConstraints(); c.insets = new Insets(7, 5, 7, 5); c.fill = GridBagConstraints.HORIZONTAL; c.weightx = 1;
        var source = new JTextField(32); var destination = new JTextField(Path.of("output").toAbsolutePath().toString(), 32);
        var choose = new JButton("Escolher arquivo"); var chooseOut = new JButton("Pasta de saída");
        choose.addActionListener(e -> { var picker = new JFileChooser(); if (picker.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) source.setText(picker.getSelectedFile().getAbsolutePath()); });
        chooseOut.addActionListener(e -> { var picker = new JFileChooser(); picker.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); if (picker.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) destination.setText(picker.getSelectedFile().getAbsolutePath()); });
        // Unchecking the box disables the password field, and the click handler then sends an
        // empty password.
        var password = new JPasswordField(); var encrypt = new JCheckBox("Proteger com AES-256-GCM", true); encrypt.addActionListener(e -> password.setEnabled(encrypt.isSelected()));
        // The spinner range of 1 to 15 matches the fps check in `export`, so the window cannot
        // send a value that export rejects.
        var fps = new JSpinner(new SpinnerNumberModel(5, 1, 15, 1)); var chunk = new JComboBox<>(new Integer[]{128, 256, 384, 512, 768}); chunk.setSelectedItem(384); var parity = new JComboBox<>(new Integer[]{0, 10, 25, 50, 100}); parity.setSelectedItem(Exporter.DEFAULT_REDUNDANCY);
        var generate = new JButton("Produzir arquivo Qyficado"); var progress = new JProgressBar(0, 100);
        var status = new JTextArea("Transfira arquivos pela luz.\nComece com 1–20 KiB, 384 bytes/qyte, 5 FPS e 25% de paridade.\nA paridade (fountain code) deixa o receptor completar sem esperar a volta inteira do GIF.\nLimite: 1 MiB. O GIF geralmente será maior que o original.", 7, 40); status.setEditable(false); status.setLineWrap(true); status.setWrapStyleWord(true);
        // Each array is one grid row. A row with a single component spans all three columns, which
        // gives the button, progress bar and status area the full width.
        int y = 0; for (var row : new Object[][]{{new JLabel("Arquivo de origem"), source, choose},{new JLabel("Destino"), destination, chooseOut},{encrypt, password},{new JLabel("Quadros/segundo"), fps},{new JLabel("Bytes por qyte"), chunk},{new JLabel("Paridade (%)"), parity},{generate},{progress},{new JScrollPane(status)}}) { c.gridy = y++; for (int x = 0; x < row.length; x++) { c.gridx = x; c.gridwidth = row.length == 1 ? 3 : 1; panel.add((Component)row[x], c); } }
        generate.addActionListener(e -> {
            char[] secret = encrypt.isSelected() ? password.getPassword() : new char[0];
            // Every early return clears the array that `getPassword` returned, since that array is
            // a separate copy of the field's text.
            if (encrypt.isSelected() && secret.length < 12) { Arrays.fill(secret, '\0'); status.setText("Informe uma senha com pelo menos 12 caracteres."); return; }
            // `Path.of` may throw on invalid text, and that case shares the catch with the
            // regular-file check, so both show their message in the status area.
            Path input; Path out; try { input = Path.of(source.getText()); out = Path.of(destination.getText()); if (!Files.isRegularFile(input)) throw new Exception("Escolha um arquivo válido."); } catch (Exception ex) { Arrays.fill(secret, '\0'); status.setText(ex.getMessage()); return; }
            // The settings are read on the event thread before the worker starts, and the button
            // is disabled so a second export cannot start during this one.
            int selectedFps = (Integer)fps.getValue(); int selectedChunk = (Integer)chunk.getSelectedItem(); int selectedParity = (Integer)parity.getSelectedItem(); generate.setEnabled(false); progress.setValue(0); status.setText("Gerando qytes, criptografia e GIF…");
            // The export runs off the event thread, and each progress value is posted back with
            // `invokeLater`. In `done`, `get` wraps failures in an `ExecutionException`, so the
            // cause's message is shown when there is one. The button is re-enabled and the
            // password field is cleared whether the export succeeded or failed.
            new SwingWorker<Exporter.Result, Void>() { @Override protected Exporter.Result doInBackground() throws Exception { try { return Exporter.export(input, out, secret, selectedChunk, selectedFps, selectedParity, p -> SwingUtilities.invokeLater(() -> progress.setValue(p))); } finally { Arrays.fill(secret, '\0'); } } @Override protected void done() { generate.setEnabled(true); password.setText(""); try { var r = get(); status.setText("Concluído!\n" + r.directory() + "\n" + r.frames() + " qytes • intervalo " + r.delayMs() + " ms\nOriginal: " + r.originalBytes() + " bytes • GIF: " + r.gifBytes() + " bytes\nAbra transfer.gif em tela cheia e aponte o leitor web.\nPara ajustar FPS, importe transfer.qyfe no player web."); if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(r.directory().toFile()); } catch (Exception ex) { status.setText("Falha: " + (ex.getCause() == null ? ex.getMessage() : ex.getCause().getMessage())); } } }.execute();
        });
        // `pack` sizes the window to the grid, and `setLocationRelativeTo(null)` centres it on the
        // screen.
        window.setContentPane(panel); window.pack(); window.setLocationRelativeTo(null); window.setVisible(true);
    }
}
