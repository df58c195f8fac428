package br.altefen;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A janela como o programa a abre; requer um display (xvfb-run no CI). */
class WindowTest {
    @TempDir Path tmp;

    static <T> List<T> all(Container root, Class<T> type) {
        var found = new ArrayList<T>();
        for (Component c : root.getComponents()) { if (type.isInstance(c)) found.add(type.cast(c)); if (c instanceof Container inner) found.addAll(all(inner, type)); }
        return found;
    }

    static <T> T onEdt(Callable<T> action) throws Exception { var result = new Object[1]; SwingUtilities.invokeAndWait(() -> { try { result[0] = action.call(); } catch (Exception e) { throw new RuntimeException(e); } }); @SuppressWarnings("unchecked") T t = (T)result[0]; return t; }

    static String waitStatus(JTextArea status, String prefix) throws Exception {
        for (int i = 0; i < 600 && !onEdt(status::getText).startsWith(prefix); i++) Thread.sleep(100);
        return onEdt(status::getText);
    }

    @Test void producesProtectedFolderAndRefusesShortPassword() throws Exception {
        var file = Files.writeString(tmp.resolve("nota.txt"), "Transfira arquivos pela luz.");
        Main.main(new String[0]);
        Frame frame = null;
        for (int i = 0; i < 100 && frame == null; i++) { for (var f : Frame.getFrames()) if (f.isShowing() && f.getTitle().startsWith("Qyteficador")) frame = f; Thread.sleep(100); }
        assertNotNull(frame);
        var root = (Container)frame;
        var fields = all(root, JTextField.class).stream().filter(f -> !(f instanceof JPasswordField)).toList();
        var password = all(root, JPasswordField.class).get(0); var encrypt = all(root, JCheckBox.class).get(0); var status = all(root, JTextArea.class).get(0);
        var generate = all(root, AbstractButton.class).stream().filter(b -> "Produzir arquivo Qyficado".equals(b.getText())).findFirst().orElseThrow();
        var out = tmp.resolve("saida");
        onEdt(() -> { fields.get(0).setText(file.toString()); fields.get(1).setText(out.toString()); assertTrue(encrypt.isSelected()); password.setText("curta"); generate.doClick(); return null; });
        assertEquals("Informe uma senha com pelo menos 12 caracteres.", onEdt(status::getText));
        assertFalse(Files.exists(out));
        onEdt(() -> { password.setText("senha-longa-de-teste"); generate.doClick(); return null; });
        var text = waitStatus(status, "Concluído!");
        assertTrue(text.startsWith("Concluído!"), text);
        try (var dirs = Files.list(out)) { assertTrue(Files.exists(dirs.findFirst().orElseThrow().resolve("transfer.gif"))); }
    }
}
