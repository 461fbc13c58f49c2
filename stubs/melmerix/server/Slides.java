/*
 * Part of the stand-in for the conference server the melmeRix client connects to, which is not
 * part of this project (see ConferenceServer): the replacement's presentation conversion.
 */
package melmerix.server;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The presentation conversion: draws each slide of a .pptx/.ppsx (Office Open XML) or .odp
 * (OpenDocument) file as a picture: its title, its text paragraphs, then its pictures side by
 * side. Layout, fonts and colours of the original are not kept; the content is.
 */
final class Slides {
    private static final int WIDTH = 960;
    private static final int MARGIN = 40;

    private final Map<String, byte[]> zip;
    private String title = "";
    private final List<String> lines = new ArrayList<>();
    private final List<BufferedImage> pictures = new ArrayList<>();

    private Slides(Map<String, byte[]> zip) {
        this.zip = zip;
    }

    /** The slides in the order presentation.xml lists them. */
    static List<BufferedImage> pptx(Map<String, byte[]> zip) throws Exception {
        Element presentation = xml(zip.get("ppt/presentation.xml"));
        Map<String, String> rels = rels(zip, "ppt/", "ppt/_rels/presentation.xml.rels");
        Element size = elements(presentation, "sldSz").stream().findFirst().orElse(null);
        double ratio = size == null ? 0.75 : Double.parseDouble(size.getAttribute("cy")) / Double.parseDouble(size.getAttribute("cx"));
        List<BufferedImage> pages = new ArrayList<>();
        for (Element id : elements(presentation, "sldId")) {
            String path = rels.get(attribute(id, "id"));
            if (path == null || !zip.containsKey(path)) {
                continue;
            }
            int slash = path.lastIndexOf('/') + 1;
            Map<String, String> slideRels = rels(zip, path.substring(0, slash), path.substring(0, slash) + "_rels/" + path.substring(slash) + ".rels");
            Slides slide = new Slides(zip);
            for (Element e : elements(xml(zip.get(path)), "*")) {
                String name = local(e);
                if (name.equals("sp")) {
                    boolean isTitle = false;
                    for (Element ph : elements(e, "ph")) {
                        isTitle |= ph.getAttribute("type").equals("title") || ph.getAttribute("type").equals("ctrTitle");
                    }
                    slide.text(elements(e, "p"), isTitle);
                } else if (name.equals("blip")) {
                    slide.picture(slideRels.get(attribute(e, "embed")));
                }
            }
            pages.add(slide.draw(ratio));
        }
        return pages;
    }

    /** The draw:page elements of content.xml, speaker notes left out. */
    static List<BufferedImage> odp(Map<String, byte[]> zip) throws Exception {
        double ratio = 0.75;
        if (zip.containsKey("styles.xml")) {
            for (Element p : elements(xml(zip.get("styles.xml")), "page-layout-properties")) {
                double w = length(attribute(p, "page-width"));
                double h = length(attribute(p, "page-height"));
                if (w > 0 && h > 0) {
                    ratio = h / w;
                    break;
                }
            }
        }
        List<BufferedImage> pages = new ArrayList<>();
        for (Element page : elements(xml(zip.get("content.xml")), "page")) {
            Slides slide = new Slides(zip);
            for (Element frame : elements(page, "frame")) {
                if (inside(frame, "notes")) {
                    continue;
                }
                slide.text(elements(frame, "p"), "title".equals(attribute(frame, "class")));
                for (Element image : elements(frame, "image")) {
                    slide.picture(attribute(image, "href"));
                }
            }
            pages.add(slide.draw(ratio));
        }
        return pages;
    }

    private void text(List<Element> paragraphs, boolean isTitle) {
        for (Element p : paragraphs) {
            String text = p.getTextContent().trim();
            if (text.isEmpty()) {
                continue;
            }
            if (isTitle && title.isEmpty()) {
                title = text;
            } else {
                lines.add(text);
            }
        }
    }

    private void picture(String path) {
        byte[] data = path == null ? null : zip.get(path);
        try {
            BufferedImage image = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
            if (image != null) {
                pictures.add(image);
            }
        } catch (IOException ex) {
            // a picture format ImageIO does not read (e.g. EMF) is left out
        }
    }

    private BufferedImage draw(double ratio) {
        int height = (int) Math.round(WIDTH * ratio);
        BufferedImage img = new BufferedImage(WIDTH, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, WIDTH, height);
        g.setColor(Color.BLACK);
        int y = MARGIN / 2;
        if (!title.isEmpty()) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 36));
            y = wrap(g, title, y) + 16;
        }
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 22));
        for (String line : lines) {
            y = wrap(g, "\u2022 " + line, y) + 6;
        }
        int space = height - MARGIN - y;
        if (!pictures.isEmpty() && space > 40) {
            int cell = (WIDTH - 2 * MARGIN) / pictures.size();
            for (int i = 0; i < pictures.size(); i++) {
                BufferedImage p = pictures.get(i);
                double scale = Math.min(1.0, Math.min((cell - 10) / (double) p.getWidth(), space / (double) p.getHeight()));
                g.drawImage(p, MARGIN + i * cell, y + 10, (int) (p.getWidth() * scale), (int) (p.getHeight() * scale), null);
            }
        }
        g.dispose();
        return img;
    }

    /** Draws text word-wrapped within the margins below y; returns the new y. */
    private static int wrap(Graphics2D g, String text, int y) {
        FontMetrics fm = g.getFontMetrics();
        StringBuilder line = new StringBuilder();
        for (String word : text.split("\\s+")) {
            if (line.length() > 0 && fm.stringWidth(line + " " + word) > WIDTH - 2 * MARGIN) {
                y += fm.getHeight();
                g.drawString(line.toString(), MARGIN, y);
                line.setLength(0);
            }
            line.append(line.length() > 0 ? " " : "").append(word);
        }
        y += fm.getHeight();
        g.drawString(line.toString(), MARGIN, y);
        return y;
    }

    // ---- XML helpers (prefixes are kept, so names are matched by their local part)

    private static Element xml(byte[] data) throws Exception {
        if (data == null) {
            throw new IOException("missing part");
        }
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setExpandEntityReferences(false);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
    }

    /** Relationship id -> zip path, targets resolved against dir. */
    private static Map<String, String> rels(Map<String, byte[]> zip, String dir, String path) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (zip.containsKey(path)) {
            for (Element r : elements(xml(zip.get(path)), "Relationship")) {
                String target = r.getAttribute("Target");
                String resolved = target.startsWith("/") ? target.substring(1) : dir + target;
                while (resolved.contains("../")) {
                    resolved = resolved.replaceFirst("[^/]+/\\.\\./", "");
                }
                map.put(r.getAttribute("Id"), resolved);
            }
        }
        return map;
    }

    /** Descendants with that local name ("*" = all), in document order. */
    private static List<Element> elements(Element root, String name) {
        List<Element> list = new ArrayList<>();
        NodeList all = root.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element e = (Element) all.item(i);
            if (name.equals("*") || local(e).equals(name)) {
                list.add(e);
            }
        }
        return list;
    }

    private static String local(Node n) {
        String name = n.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    /** The attribute with that local name; a prefixed one (r:id) wins over a plain one (id). */
    private static String attribute(Element e, String name) {
        NamedNodeMap attributes = e.getAttributes();
        String plain = null;
        for (int i = 0; i < attributes.getLength(); i++) {
            Node a = attributes.item(i);
            if (local(a).equals(name)) {
                if (a.getNodeName().contains(":")) {
                    return a.getNodeValue();
                }
                plain = a.getNodeValue();
            }
        }
        return plain;
    }

    private static boolean inside(Node n, String name) {
        for (Node p = n.getParentNode(); p instanceof Element; p = p.getParentNode()) {
            if (local(p).equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** The number of a length such as "28cm" or "10in"; only ratios are taken from it. */
    private static double length(String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.replaceAll("[a-z]+$", ""));
        } catch (NumberFormatException ex) {
            return 0;
        }
    }
}
