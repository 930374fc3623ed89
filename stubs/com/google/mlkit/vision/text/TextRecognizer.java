// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognizer: hands the bitmap, as a PNG, to
// Debian's tesseract (`tesseract <png> stdout -l chi_sim tsv`, package tesseract-ocr-chi-sim) and builds
// the blocks from its TSV: a block's words are joined without spaces (one space between two Latin words),
// its lines with "\n", its box is the union of its words' boxes; the whole text is the block texts
// joined with "\n".
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Unlike ML Kit's recognizer, which runs an on-device model and can be closed, this one has no
 * close method and needs the tesseract program with its chi_sim data at run time.
 */
public class TextRecognizer {
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TextRecognizer");
        thread.setDaemon(true);
        return thread;
    });

    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.call(EXECUTOR, () -> recognize(image.getBitmapInternal()));
    }

    private static Text recognize(Bitmap bitmap) throws IOException, InterruptedException {
        File png = File.createTempFile("ocr", ".png");
        try {
            try (OutputStream out = new FileOutputStream(png)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out))
                    throw new IOException("PNG encoding failed");
            }
            return recognizePng(png);
        } finally {
            png.delete();
        }
    }

    static Text recognizePng(File png) throws IOException, InterruptedException {
        Process process = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", "chi_sim", "tsv").start();
        String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        String errors = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        // A missing tesseract makes start throw IOException, and a nonzero exit is turned into
        // one, so either failure fails the returned task.
        int status = process.waitFor();
        if (status != 0)
            throw new IOException("tesseract exited with " + status + ": " + errors.trim());
        return parseTsv(tsv);
    }

    /** Columns: level page_num block_num par_num line_num word_num left top width height conf text. */
    static Text parseTsv(String tsv) {
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, Rect> boxes = new LinkedHashMap<>();
        Map<String, String> lastLines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cols = row.split("\t", -1);
            // Only word rows (level 5) with nonempty text are used, and blocks are keyed by page
            // and block number, so no ML Kit lines or elements are built.
            if (cols.length < 12 || !cols[0].equals("5") || cols[11].trim().isEmpty())
                continue;
            String block = cols[1] + ":" + cols[2];
            String line = cols[3] + ":" + cols[4];
            int left = Integer.parseInt(cols[6]), top = Integer.parseInt(cols[7]);
            Rect box = new Rect(left, top, left + Integer.parseInt(cols[8]), top + Integer.parseInt(cols[9]));
            StringBuilder text = texts.computeIfAbsent(block, k -> new StringBuilder());
            String lastLine = lastLines.put(block, line);
            String word = cols[11].trim();
            if (lastLine != null && !lastLine.equals(line))
                text.append('\n');
            else if (lastLine != null && isLatin(text.charAt(text.length() - 1)) && isLatin(word.charAt(0)))
                text.append(' ');
            text.append(word);
            Rect union = boxes.get(block);
            if (union == null)
                boxes.put(block, box);
            else
                union.union(box);
        }
        List<Text.TextBlock> blocks = new ArrayList<>();
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, StringBuilder> entry : texts.entrySet()) {
            String text = entry.getValue().toString();
            blocks.add(new Text.TextBlock(text, boxes.get(entry.getKey())));
            all.append(all.length() == 0 ? "" : "\n").append(text);
        }
        return new Text(all.toString(), blocks);
    }

    private static boolean isLatin(char c) {
        return c < 0x80 && Character.isLetterOrDigit(c);
    }
}
