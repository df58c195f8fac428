/*
 * Turns one input file into a folder holding the envelope bytes, a JSON frame list and a looping
 * QR-code GIF. `export` checks the limits, reads the file, has `Protocol` build an envelope from
 * the file name, bytes and password, then splits it into text frames with parity. Each frame
 * becomes a QR image through `qr` and is written into one GIF sequence with a shared delay.
 * `child` finds or creates the metadata nodes that the frame loop edits.
 */
package br.altefen;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Composição do GIF Qyficado e seu manifesto local. */
public final class Exporter {
    /**
     * Default percentage of parity frames, used when the caller gives no redundancy and as the
     * command line's fallback for `--paridade=`.
     */
    public static final int DEFAULT_REDUNDANCY = 25;

    private Exporter() {}

    /**
     * Renders one frame string as a 600x600 QR code with error-correction level M and a 4-module
     * quiet zone, always the same size so every GIF frame matches.
     */
    public static BufferedImage qr(String frame) throws Exception {
        var matrix = new QRCodeWriter().encode(frame, BarcodeFormat.QR_CODE, 600, 600, Map.of(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M, EncodeHintType.MARGIN, 4));
        var image = new BufferedImage(600, 600, BufferedImage.TYPE_BYTE_BINARY);
        // Set modules are painted opaque black and all others opaque white, which fits the one-bit
        // binary image type.
        for (int y = 0; y < 600; y++) for (int x = 0; x < 600; x++) image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
        return image;
    }

    /**
     * `delayMs` is the GIF delay in hundredths multiplied by ten, so it holds the rounded delay
     * actually written, not 1000 divided by fps.
     */
    public record Result(Path directory, int frames, int originalBytes, long gifBytes, int delayMs) {}

    /** Formula 25% de paridade fountain code para um receptor que perdeu qytes no meio do loop sem esperar uma volta inteira do GIF. */
    public static Result export(Path input, Path outputParent, char[] password, int chunk, int fps, IntConsumer progress) throws Exception {
        return export(input, outputParent, password, chunk, fps, DEFAULT_REDUNDANCY, progress);
    }

    /** @param redundancy percentual de qytes de paridade; 25 formula 25% a mais */
    public static Result export(Path input, Path outputParent, char[] password, int chunk, int fps, int redundancy, IntConsumer progress) throws Exception {
        // Both limits are checked before anything is read or created, and the size test comes
        // first so a large file is never loaded into memory.
        if (fps < 1 || fps > 15) throw new IOException("FPS deve ser entre 1 e 15.");
        if (Files.size(input) > 1_048_576) throw new IOException("Limite do piloto: 1 MiB. Comece com 1–20 KiB.");
        var bytes = Files.readAllBytes(input);
        var envelope = Protocol.encode(input.getFileName().toString(), bytes, password);
        var frames = Protocol.fountainFrames(envelope, chunk, redundancy);
        Files.createDirectories(outputParent);
        // A fresh `qyfe-` directory is created on each call, so repeated exports into the same
        // parent never overwrite each other.
        var dir = Files.createTempDirectory(outputParent, "qyfe-");
        // GIF delays count hundredths of a second: 5 fps gives 100/5 = 20 (200 ms), and 15 fps
        // gives 6.67, which rounds to 7 (70 ms).
        int delay = Math.max(1, (int)Math.round(100.0 / fps));
        Files.write(dir.resolve("envelope.qyf"), envelope);
        // The JSON is built by joining strings, so each frame is placed between quotes exactly as
        // `fountainFrames` returned it.
        Files.writeString(dir.resolve("transfer.qyfe"), "{\"format\":\"QYFE1\",\"fps\":" + fps + ",\"frames\":[\"" + String.join("\",\"", frames) + "\"]}", StandardCharsets.UTF_8);
        var writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(dir.resolve("transfer.gif").toFile())) {
            writer.setOutput(stream);
            // The writer needs `prepareWriteSequence` before any `writeToSequence` and
            // `endWriteSequence` after the last frame to produce one multi-frame GIF.
            writer.prepareWriteSequence(null);
            for (int i = 0; i < frames.size(); i++) {
                var image = qr(frames.get(i));
                var metadata = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(image), null);
                String format = metadata.getNativeMetadataFormatName();
                // The native metadata tree is edited and then written back with `setFromTree`,
                // because the node returned by `getAsTree` is not the live metadata.
                var root = (IIOMetadataNode)metadata.getAsTree(format);
                var gce = child(root, "GraphicControlExtension");
                gce.setAttribute("disposalMethod", "none"); gce.setAttribute("userInputFlag", "FALSE"); gce.setAttribute("transparentColorFlag", "FALSE"); gce.setAttribute("delayTime", Integer.toString(delay)); gce.setAttribute("transparentColorIndex", "0");
                if (i == 0) {
                    // The NETSCAPE 2.0 extension with a repeat count of zero makes viewers loop
                    // the GIF forever. It is needed only once, on the first frame.
                    var app = new IIOMetadataNode("ApplicationExtension"); app.setAttribute("applicationID", "NETSCAPE"); app.setAttribute("authenticationCode", "2.0"); app.setUserObject(new byte[]{1, 0, 0}); child(root, "ApplicationExtensions").appendChild(app);
                }
                // Progress reaches 100 on the last frame. With zero frames the loop never runs, so
                // no division by zero happens.
                metadata.setFromTree(format, root); writer.writeToSequence(new IIOImage(image, null, metadata), null); progress.accept((i + 1) * 100 / frames.size());
            }
            writer.endWriteSequence();
        } finally { writer.dispose(); }
        // The effective rate is computed back from the rounded delay: a delay of 7 gives 1000 / 70
        // ≈ 14.29 fps instead of the requested 15.
        Files.writeString(dir.resolve("LEIA-ME.txt"), "Qyteficador 0.2 (QY2, fountain code)\nAbra transfer.gif em tela cheia ou importe transfer.qyfe no player web.\n" + frames.size() + " qytes (" + redundancy + "% de paridade), " + (1000.0 / (delay * 10)) + " FPS efetivos.\nSHA-256 original: " + Protocol.hex(Protocol.sha(bytes)) + "\nA senha não é armazenada. O receptor completa com qualquer combinação suficiente de qytes, sem esperar um qyte específico voltar.\n", StandardCharsets.UTF_8);
        return new Result(dir, frames.size(), bytes.length, Files.size(dir.resolve("transfer.gif")), delay * 10);
    }

    /**
     * Returns the first direct child with the given node name. If none exists, it appends an empty
     * one and returns that, so callers can always set attributes on the result.
     */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++) if (root.item(i).getNodeName().equals(name)) return (IIOMetadataNode)root.item(i);
        var node = new IIOMetadataNode(name); root.appendChild(node); return node;
    }
}
