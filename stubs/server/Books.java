// Stand-in for the app's servers: the books of the cover server stand-in (StandInServer). Draws
// each book's pages with OpenCV, writes what the app downloads and recognises the uploaded covers.
// Every page but the cover shows a line or two of Chinese, drawn in WenQuanYi Micro Hei (Debian's
// fonts-wqy-microhei); the cover shows the book's id as its title.
//
// Layout under <data>/books/<id>/ (made at start, the same bytes every time):
//   pages/<page>.png  each page's picture (page "1" is the cover), for showing to the camera stand-in
//   <id>.jpg          the cover
//   <id>.json         {"ver":"1","matchNum":20,"title":...}
//   <id>.zip          model/descriptors.yml, model/indices.txt, model/names.txt (the native tracker's
//                     book model: ORB descriptors of every page, gray and 500 px high like the app's
//                     frames) and mp3/<page>.mp3 (placeholder audio, different for every page; the
//                     last page is told in two parts, mp3/<page>_1.mp3 and mp3/<page>_2.mp3),
//                     model/content.json ({"<page>": the text the page shows, its lines joined})
package server;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.DMatch;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.BFMatcher;
import org.opencv.features2d.ORB;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class Books {

    /** id, title, then the text of each page after the cover ("\n" between its lines). */
    static final String[][] BOOKS = {
            {"b1001", "小熊过河", "小熊来到河边，\n河水哗哗地流。", "河上没有桥，\n小熊想了又想。", "小熊踩着石头过了河。"},
            {"b1002", "月亮船", "弯弯的月亮像一只小船。", "我坐在月亮船上，\n看满天的星星。"}};
    static final String FONT = "/usr/share/fonts/truetype/wqy/wqy-microhei.ttc";
    /** Good ORB matches a picture needs before the server names its book (a whole cover gives
     *  hundreds; other pages and other covers give under 25). */
    static final int MIN_MATCHES = 30;
    /** Fewer matches than this give no best guess (lostName) either. */
    static final int MIN_GUESS = 15;

    private final Map<String, Mat> covers = new LinkedHashMap<>();
    private final Map<String, String> titles = new LinkedHashMap<>();
    private final Font font;

    Books(File dataDir) throws IOException {
        try {
            font = Font.createFont(Font.TRUETYPE_FONT, new File(FONT)).deriveFont(40f);
        } catch (FontFormatException e) {
            throw new IOException(FONT + ": " + e.getMessage(), e);
        }
        for (String[] book : BOOKS) {
            make(new File(dataDir, "books/" + book[0]), book);
        }
    }

    String title(String id) {
        return titles.get(id);
    }

    private void make(File dir, String[] book) throws IOException {
        String id = book[0], title = book[1];
        int pageCount = book.length - 1;
        Map<String, Object> content = new LinkedHashMap<>();
        File pageDir = new File(dir, "pages");
        if (!pageDir.isDirectory() && !pageDir.mkdirs()) {
            throw new IOException("cannot make " + pageDir);
        }
        List<Mat> descriptors = new ArrayList<>();
        StringBuilder indices = new StringBuilder();
        StringBuilder names = new StringBuilder();
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (int page = 1; page <= pageCount; page++) {
                Mat picture = draw(id, page);
                if (page > 1) {
                    write(picture, book[page].split("\n"));
                    content.put("" + page, book[page].replace("\n", ""));
                }
                Imgcodecs.imwrite(new File(pageDir, page + ".png").getPath(), picture);
                if (page == 1) {
                    Imgcodecs.imwrite(new File(dir, id + ".jpg").getPath(), picture);
                }
                Mat d = describe(picture);
                if (page == 1) {
                    covers.put(id, d);
                }
                descriptors.add(d);
                for (int row = 0; row < d.rows(); row++) {
                    indices.append(page - 1).append('\n');
                }
                names.append(page).append('\n');
                for (String part : page < pageCount ? new String[]{"" + page} : new String[]{page + "_1", page + "_2"}) {
                    put(zip, "mp3/" + part + ".mp3", mp3(id, part));
                }
            }
            Mat all = new Mat();
            Core.vconcat(descriptors, all);
            put(zip, "model/descriptors.yml", yaml(all).getBytes(StandardCharsets.US_ASCII));
            put(zip, "model/indices.txt", indices.toString().getBytes(StandardCharsets.US_ASCII));
            put(zip, "model/names.txt", names.toString().getBytes(StandardCharsets.US_ASCII));
            put(zip, "model/content.json", StandInServer.GSON.toJson(content).getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(dir, id + ".zip").toPath(), zipBytes.toByteArray());
        String info = StandInServer.GSON.toJson(StandInServer.obj("ver", "1", "matchNum", 20, "title", title));
        Files.write(new File(dir, id + ".json").toPath(), info.getBytes(StandardCharsets.UTF_8));
        titles.put(id, title);
    }

    /** A page: many seeded rectangles, circles and lines in varied shades; the cover has the book's id. */
    private static Mat draw(String id, int page) {
        Random random = new Random(id.hashCode() * 31L + page);
        int width = 600, height = 800;
        Mat img = new Mat(height, width, CvType.CV_8UC3, new Scalar(240, 240, 240));
        for (int i = 0; i < 160; i++) {
            Scalar color = new Scalar(random.nextInt(220), random.nextInt(220), random.nextInt(220));
            Point a = new Point(random.nextInt(width), random.nextInt(height));
            int thickness = random.nextInt(3) == 0 ? -1 : 1 + random.nextInt(4);
            switch (random.nextInt(3)) {
                case 0:
                    Point b = new Point(a.x + 10 + random.nextInt(120), a.y + 10 + random.nextInt(120));
                    Imgproc.rectangle(img, a, b, color, thickness);
                    break;
                case 1:
                    Imgproc.circle(img, a, 5 + random.nextInt(60), color, thickness);
                    break;
                default:
                    Point end = new Point(random.nextInt(width), random.nextInt(height));
                    Imgproc.line(img, a, end, color, Math.max(1, thickness));
            }
        }
        if (page == 1) { // the book's name on its cover only, so that no other page looks like a cover
            Imgproc.rectangle(img, new Point(30, 30), new Point(570, 130), new Scalar(255, 255, 255), -1);
            Imgproc.putText(img, id, new Point(150, 105), Imgproc.FONT_HERSHEY_SIMPLEX, 2.4, new Scalar(0, 0, 0), 5);
        }
        return img;
    }

    /** The page's text in black on a white band at the bottom of the page, one line under the other. */
    private void write(Mat img, String[] lines) {
        int width = img.cols(), lineHeight = 56, height = lineHeight * lines.length + 60;
        BufferedImage band = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = band.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(font);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 40, 30 + 42 + i * lineHeight);
        }
        g.dispose();
        Mat text = new Mat(height, width, CvType.CV_8UC3);
        text.put(0, 0, ((DataBufferByte) band.getRaster().getDataBuffer()).getData());
        text.copyTo(img.submat(new Rect(0, img.rows() - height, width, height)));
    }

    /** ORB descriptors of the picture made gray and 500 px high, as the app prepares its frames. */
    private static Mat describe(Mat picture) {
        Mat gray = picture;
        if (picture.channels() > 1) {
            gray = new Mat();
            Imgproc.cvtColor(picture, gray, Imgproc.COLOR_BGR2GRAY);
        }
        if (gray.rows() != 500) {
            Mat resized = new Mat();
            Imgproc.resize(gray, resized, new Size(Math.round(gray.cols() * 500.0 / gray.rows()), 500));
            gray = resized;
        }
        Mat descriptors = new Mat();
        ORB.create(1000).detectAndCompute(gray, new Mat(), new MatOfKeyPoint(), descriptors);
        return descriptors;
    }

    /**
     * Matches an uploaded picture (PNG or JPEG bytes) against every cover. Answers the best book's
     * id and its number of good matches (ratio test 0.75); the id is null without any cover.
     */
    Object[] match(byte[] image) {
        Mat img = Imgcodecs.imdecode(new MatOfByte(image), Imgcodecs.IMREAD_GRAYSCALE);
        if (img.empty()) {
            throw new IllegalArgumentException("not a picture");
        }
        Mat query = describe(img);
        String best = null;
        int bestCount = -1;
        for (Map.Entry<String, Mat> cover : covers.entrySet()) {
            int count = goodMatches(query, cover.getValue());
            if (count > bestCount) {
                best = cover.getKey();
                bestCount = count;
            }
        }
        return new Object[]{best, Math.max(bestCount, 0)};
    }

    private static int goodMatches(Mat query, Mat train) {
        if (query.empty() || train.empty()) {
            return 0;
        }
        List<MatOfDMatch> knn = new ArrayList<>();
        BFMatcher.create(Core.NORM_HAMMING, false).knnMatch(query, train, knn, 2);
        int count = 0;
        for (MatOfDMatch pair : knn) {
            DMatch[] m = pair.toArray();
            if (m.length == 2 && m[0].distance < 0.75f * m[1].distance) {
                count++;
            }
        }
        return count;
    }

    /** The cv::FileStorage YAML form of a CV_8U matrix named "descriptors". */
    private static String yaml(Mat m) {
        byte[] data = new byte[(int) m.total() * m.channels()];
        m.get(0, 0, data);
        StringBuilder sb = new StringBuilder("%YAML:1.0\n---\ndescriptors: !!opencv-matrix\n   rows: ")
                .append(m.rows()).append("\n   cols: ").append(m.cols()).append("\n   dt: u\n   data: [ ");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(i % 16 == 0 ? ",\n       " : ", ");
            }
            sb.append(data[i] & 0xff);
        }
        return sb.append(" ]\n").toString();
    }

    /** Placeholder audio: an ID3v2.3 tag naming the page, then one silent MPEG-1 Layer III frame. */
    private static byte[] mp3(String id, String page) {
        byte[] name = (id + " page " + page).getBytes(StandardCharsets.ISO_8859_1);
        int frame = 1 + name.length;
        int tag = 10 + frame;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, (byte) (tag >> 7), (byte) (tag & 0x7f)});
        out.writeBytes(new byte[]{'T', 'I', 'T', '2', 0, 0, 0, (byte) frame, 0, 0, 0});
        out.writeBytes(name);
        out.writeBytes(new byte[]{(byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0x64});
        out.writeBytes(new byte[413]); // 128 kbit/s at 44.1 kHz: 417 bytes a frame
        return out.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(bytes);
        zip.closeEntry();
    }
}
