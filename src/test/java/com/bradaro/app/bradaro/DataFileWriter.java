/*
 * Collects POIs and cities in memory and serialises them into one big-endian file when write is
 * called. The file holds a POI count with fixed-size POI entries, a k-d tree of the POI points,
 * city lists with their trees, a city name payload, a prefix tree of page names, and finally the
 * per-POI records. The records are built first in a side buffer, so each entry can carry its
 * record's offset. The trees are built as byte arrays and stored with a length prefix by blob. The
 * order of add_poi calls fixes the POI index that entries, tree leaves and search entries use.
 */
package com.bradaro.app.bradaro;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.GZIPOutputStream;

import javax.imageio.ImageIO;

// Writes the data file that GridCell, KDIndex and UI_Search read (format: GUIDE section 5).
public class DataFileWriter {

    public long min_population = 20000; // cities from this population on also go into the populated-city list

    static class Poi {
        long page_id;
        float lat, lng, accesses;
        byte[] image;
        String author, licence, image_source;
        String[] texts; // per language: code, page name, first text, rest of the text
    }

    static class City {
        String name;
        float lat, lng;
        long population;
        City(String name, float lat, float lng, long population) { this.name = name; this.lat = lat; this.lng = lng; this.population = population; }
    }

    // one page name of one POI, as the search tree sorts it
    static class Name {
        /**
         * lang is the position of the language group within the POI's texts (0 for the first four
         * strings), not a language code; poi is the index in pois.
         */
        int poi, lang;
        String name;
        Name(int poi, int lang, String name) { this.poi = poi; this.lang = lang; this.name = name; }
    }

    /**
     * List positions are the indices written into k-d tree leaves and search entries, so the order
     * of adding decides every index in the file.
     */
    final List<Poi> pois = new ArrayList<>();
    final List<City> cities = new ArrayList<>();

    // lang_name_first_rest: per language code, page name, first text, rest of the text; a null image is a grey 160x100 PNG
    public void add_poi(long page_id, float lat, float lng, float accesses, byte[] image_png,
                        String author, String licence, String image_source, String... lang_name_first_rest) {
        Poi p = new Poi();
        p.page_id = page_id; p.lat = lat; p.lng = lng; p.accesses = accesses;
        // Every record therefore holds an image blob, and a POI without an image gets a fresh grey
        // PNG.
        p.image = image_png != null ? image_png : png(160, 100, 0x808080);
        p.author = author; p.licence = licence; p.image_source = image_source;
        // Stored as given; write, poi_record and search_blob step through it four strings at a
        // time and read up to l + 3, so its length must be a multiple of four.
        p.texts = lang_name_first_rest;
        pois.add(p);
    }

    public void add_city(String name, float lat, float lng, long population) {
        cities.add(new City(name, lat, lng, population));
    }

    public void write(File file) throws IOException {
        ByteArrayOutputStream records = new ByteArrayOutputStream();
        // DataOutputStream writes big-endian, the same order ByteBuffer uses by default for the
        // trees and the record patch.
        try (DataOutputStream o = new DataOutputStream(new FileOutputStream(file))) {
            o.writeLong(pois.size());
            float[][] pts = new float[pois.size()][];
            for (int i = 0; i < pois.size(); i++) {
                Poi p = pois.get(i);
                // One bit per language the POI has, at the position Misc.get_dataset_lang_index
                // gives for its code; a POI with de and en texts sets both bits.
                int bits = 0;
                for (int l = 0; l < p.texts.length; l += 4)
                    bits |= 1 << Misc.get_dataset_lang_index(p.texts[l]);
                // Taken before the record is appended: the first POI gets 0, and each later one
                // gets the sum of the earlier record sizes, counted from the start of the records
                // section.
                o.writeLong(records.size());
                records.write(poi_record(p));
                o.writeLong(p.page_id);
                o.writeFloat(p.lat);
                o.writeFloat(p.lng);
                o.writeFloat(p.accesses);
                o.writeFloat(p.accesses);
                o.writeInt(bits);
                // The tree is built from mapped coordinates, while the entry above keeps the raw
                // lat and lng.
                pts[i] = mapped(p.lat, p.lng);
            }
            blob(o, kd_tree(pts));

            ByteArrayOutputStream payload = new ByteArrayOutputStream(), list = new ByteArrayOutputStream(), pop_list = new ByteArrayOutputStream();
            DataOutputStream po = new DataOutputStream(payload), lo = new DataOutputStream(list), plo = new DataOutputStream(pop_list);
            List<float[]> city_pts = new ArrayList<>(), pop_pts = new ArrayList<>();
            for (City c : cities) {
                // Cities at or above min_population go into both lists and all others only into
                // the full list; both lists point into the same payload.
                boolean populated = c.population >= min_population;
                for (DataOutputStream d : populated ? new DataOutputStream[] {lo, plo} : new DataOutputStream[] {lo}) {
                    // Each list entry is 12 bytes: the payload offset of the city's name record,
                    // then lat and lng.
                    d.writeInt(payload.size());
                    d.writeFloat(c.lat);
                    d.writeFloat(c.lng);
                }
                // Payload record: the name length as an int, the UTF-8 bytes, then the population
                // as a long.
                byte[] name = c.name.getBytes(StandardCharsets.UTF_8);
                po.writeInt(name.length);
                po.write(name);
                po.writeLong(c.population);
                // city_pts follows the full list and pop_pts the populated list, so each tree's
                // leaf indices match the positions in its own list.
                city_pts.add(mapped(c.lat, c.lng));
                if (populated) pop_pts.add(mapped(c.lat, c.lng));
            }
            blob(o, list.toByteArray());
            blob(o, kd_tree(city_pts.toArray(new float[0][])));
            blob(o, pop_list.toByteArray());
            blob(o, kd_tree(pop_pts.toArray(new float[0][])));
            blob(o, payload.toByteArray());

            // size() is read before the long is written, so the stored value is the byte offset of
            // this long itself; the search blob's length int follows 8 bytes later.
            o.writeLong(o.size());
            blob(o, search_blob());
            // Same scheme here: the records start 8 bytes after the offset stored, and the per-POI
            // offsets from the loop count from that start.
            o.writeLong(o.size());
            o.write(records.toByteArray());
        }
    }

    /**
     * Works on a fresh array, so whatever Misc.normalize_latlng does to it in place leaves the POI
     * and city fields unchanged.
     */
    static float[] mapped(float lat, float lng) {
        float[] latlng = {lat, lng};
        Misc.normalize_latlng(latlng);
        return latlng;
    }

    /**
     * An int length prefix, then the raw bytes; an empty array becomes just four zero bytes.
     */
    static void blob(DataOutputStream o, byte[] data) throws IOException {
        o.writeInt(data.length);
        o.write(data);
    }

    /**
     * The short holds the UTF-8 byte count, not the char count, so "ü" counts as 2.
     */
    static void str(DataOutputStream o, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        o.writeShort(b.length);
        o.write(b);
    }

    /**
     * An empty string still yields a full gzip stream with header and trailer, never zero bytes.
     */
    static byte[] gzip(String s) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (GZIPOutputStream g = new GZIPOutputStream(b)) {
            g.write(s.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    /**
     * Record layout: image offset, language count, text section size, head, text section, licence,
     * author, image source, image blob. Each head entry holds the code, the offset of that
     * language's texts within the text section, and the page name.
     */
    static byte[] poi_record(Poi p) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream(), texts = new ByteArrayOutputStream(), rec = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(head), t = new DataOutputStream(texts), r = new DataOutputStream(rec);
        for (int l = 0; l < p.texts.length; l += 4) {
            str(h, p.texts[l]);
            h.writeInt(texts.size());
            str(h, p.texts[l + 1]);
            // Each text section entry: page id, the first text as gzip with a short length, then
            // the rest as gzip with an int length.
            byte[] first = gzip(p.texts[l + 2]), rest = gzip(p.texts[l + 3]);
            t.writeLong(p.page_id);
            t.writeShort(first.length);
            t.write(first);
            blob(t, rest);
        }
        r.writeInt(0); // offset of the image part, set below
        r.writeShort(p.texts.length / 4);
        // The text section size is known only after the loop, which is why head and texts are
        // built in separate buffers.
        r.writeInt(texts.size());
        r.write(head.toByteArray());
        r.write(texts.toByteArray());
        str(r, p.licence);
        str(r, p.author);
        str(r, p.image_source);
        // The offset within the record where the image's length int starts, right after the three
        // strings.
        int image_offset = rec.size();
        blob(r, p.image);
        // The absolute putInt is big-endian like DataOutputStream, so the placeholder at byte 0 is
        // replaced in the same format.
        return ByteBuffer.wrap(rec.toByteArray()).putInt(0, image_offset).array();
    }

    // balanced k-d tree: median split on alternating dimensions, leaves of up to 4 points, root = node 0
    static byte[] kd_tree(float[][] pts) {
        // Example: for 10 points the root splits 5/5, and each 5 splits into 2 and 3, giving 7
        // nodes, 10 leaves and 20 + 112 + 120 = 252 bytes. With no points the tree is one leaf
        // node of count 0 and no leaves.
        List<int[]> nodes = new ArrayList<>();
        List<Integer> leafs = new ArrayList<>();
        Integer[] idx = new Integer[pts.length];
        for (int i = 0; i < idx.length; i++) idx[i] = i;
        kd_node(pts, idx, 0, idx.length, 0, nodes, leafs);

        // The header gives header size 20, node size 16, leaf size 12, node count and leaf count.
        // All nodes follow in creation order, then the leaves as a point index plus its two
        // coordinates.
        ByteBuffer b = ByteBuffer.allocate(20 + 16 * nodes.size() + 12 * leafs.size());
        b.putInt(20).putInt(16).putInt(12).putInt(nodes.size()).putInt(leafs.size());
        for (int[] n : nodes)
            for (int v : n) b.putInt(v);
        for (int i : leafs)
            b.putInt(i).putFloat(pts[i][0]).putFloat(pts[i][1]);
        return b.array();
    }

    static int kd_node(float[][] pts, Integer[] idx, int lo, int hi, int depth, List<int[]> nodes, List<Integer> leafs) {
        int me = nodes.size();
        // The node is added as a leaf placeholder before recursing, so indices are preorder with
        // the root at 0; a leaf keeps {-1, first leaf position, point count, 0}.
        nodes.add(new int[] {-1, leafs.size(), hi - lo, 0});
        // Ranges of up to 4 points become leaves, and their point indices are appended one after
        // another in the current sorted order.
        if (hi - lo <= 4) {
            leafs.addAll(Arrays.asList(idx).subList(lo, hi));
            return me;
        }
        // The dimension alternates 0, 1 with depth; mid = (lo + hi) / 2 puts the extra point of an
        // odd range in the upper half, so 5 points give 2 below and 3 above.
        int dim = depth % 2, mid = (lo + hi) / 2;
        // Sorting a subrange reorders idx only, not pts, so leaves still refer to the original
        // point indices.
        Arrays.sort(idx, lo, hi, Comparator.comparingDouble(i -> pts[i][dim]));
        float split = pts[idx[mid]][dim];
        int smaller = kd_node(pts, idx, lo, mid, depth + 1, nodes, leafs);
        // An inner node becomes {dim, split bits, lower child, upper child}. Points before mid are
        // <= split, points from mid on are >= split, and the split point itself goes to the upper
        // child.
        nodes.set(me, new int[] {dim, Float.floatToIntBits(split), smaller, kd_node(pts, idx, mid, hi, depth + 1, nodes, leafs)});
        return me;
    }

    // prefix tree over the page names of all POIs, root at offset 0
    byte[] search_blob() throws IOException {
        List<Name> names = new ArrayList<>();
        for (int i = 0; i < pois.size(); i++) {
            String[] t = pois.get(i).texts;
            for (int l = 0; l < t.length; l += 4) {
                // A POI with the same page name in several languages gets one Name, under its
                // first language; Uetlibergturm in de and en is an example.
                boolean seen = false;
                for (Name n : names) seen |= n.poi == i && n.name.equals(t[l + 1]);
                if (!seen) names.add(new Name(i, l / 4, t[l + 1]));
            }
        }
        // Four zero bytes form a node with an empty prefix (short length 0) and 0 entries.
        if (names.isEmpty())
            return new byte[4]; // empty prefix, no entries
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // A child's offset is known only after the child is written, so each placeholder position
        // and child offset pair is collected here and filled in afterwards with absolute puts.
        List<int[]> patches = new ArrayList<>();
        search_node(names, 0, b, patches);
        ByteBuffer out = ByteBuffer.wrap(b.toByteArray());
        for (int[] p : patches) out.putInt(p[0], p[1]);
        return out.array();
    }

    /**
     * Returns how many leading chars all names share with s, given that the first 'from' chars
     * already match; len only shrinks. For example, Uetliberg and Uetlibergturm with s =
     * Uetlibergturm give 9.
     */
    static int common_length(List<Name> names, int from, String s) {
        int len = s.length();
        for (Name n : names) {
            int k = from;
            while (k < len && k < n.name.length() && n.name.charAt(k) == s.charAt(k)) k++;
            len = k;
        }
        return len;
    }

    // writes the node of names that share their first 'from' chars; returns its offset in the blob
    int search_node(List<Name> names, int from, ByteArrayOutputStream b, List<int[]> patches) throws IOException {
        int offset = b.size();
        DataOutputStream o = new DataOutputStream(b);
        // The node prefix is the part all names share beyond from; at the root of a set starting
        // with F, G and U it is empty.
        int len = common_length(names, from, names.get(0).name);
        str(o, names.get(0).name.substring(from, len));

        // one entry per next char; names ending here get one leaf per POI
        TreeMap<String, List<Name>> groups = new TreeMap<>();
        // A name ending exactly at len gets the key "#" plus its POI index, one per POI. '#' sorts
        // before digits and letters in the TreeMap, so these leaves come ahead of longer names.
        for (Name n : names)
            groups.computeIfAbsent(n.name.length() > len ? n.name.substring(len, len + 1) : "#" + n.poi, k -> new ArrayList<>()).add(n);
        o.writeShort(groups.size());
        List<Integer> child_at = new ArrayList<>();
        List<List<Name>> child_names = new ArrayList<>();
        for (List<Name> g : groups.values()) {
            // The entry stands for the group's most accessed name; on ties the first name in the
            // group stays.
            Name top = g.get(0);
            // A group is a leaf when all its names belong to one POI, even if it holds several
            // names.
            boolean leaf = true;
            for (Name n : g) {
                leaf &= n.poi == top.poi;
                if (pois.get(n.poi).accesses > pois.get(top.poi).accesses) top = n;
            }
            // A leaf spans the whole name, and an inner entry reaches to the group's common
            // prefix; for Uetliberg and Uetlibergturm at len 0, next is 9.
            int next = leaf ? top.name.length() : common_length(g, len, top.name);
            // Entry layout: POI index, language group, len, next, next char, leaf flag, child
            // offset, the rest of the name from len, then page id and coordinates for a leaf or
            // the shared part up to next for an inner entry.
            o.writeInt(top.poi);
            o.writeShort(top.lang);
            o.writeShort(len);
            o.writeShort(next);
            // This is empty for a name that ends at len.
            str(o, top.name.substring(len, Math.min(len + 1, top.name.length())));
            o.writeByte(leaf ? 1 : 0);
            // b.size() here is the position of the child offset int written just below; for a leaf
            // that int stays 0.
            if (!leaf) {
                child_at.add(b.size());
                child_names.add(g);
            }
            o.writeInt(0); // child offset, patched
            str(o, top.name.substring(len));
            if (leaf) {
                Poi p = pois.get(top.poi);
                o.writeLong(p.page_id);
                o.writeFloat(p.lat);
                o.writeFloat(p.lng);
            } else {
                str(o, top.name.substring(len, next));
            }
        }
        // Children are written after all entries of this node, depth-first in group order, and
        // each one's prefix starts at this node's len.
        for (int i = 0; i < child_at.size(); i++)
            patches.add(new int[] {child_at.get(i), search_node(child_names.get(i), len, b, patches)});
        return offset;
    }

    // a single-colour RGB PNG of w x h pixels
    public static byte[] png(int w, int h, int rgb) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The checked IOException is wrapped so that callers such as add_poi need not declare it.
        try {
            ImageIO.write(img, "png", b);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return b.toByteArray();
    }
}
