/*
 * Plain mutable holder for one page's data: its identifiers, names, image address, license,
 * author, text in compressed and plain forms, and the page name used in each other language.
 */
package com.bradaro.app.bradaro;

import java.util.LinkedList;

public class POIData {
    public long page_id_in_source_dump;

    public String
        page_name, img_source_address,
        source_dump_2letters,
        page_text_full, //this is the composition of page_text_first (decompressed) and page_text_rest_compressed (decompressed)
        page_text_first,
        license,
        author;

    public byte[] page_text_first_compressed;

    public byte[] page_text_rest_compressed;


    /**
     * Starts as an empty list rather than null, so records can be appended without a null check.
     */
    public LinkedList<LanguageRecord> available_languages = new LinkedList<LanguageRecord>();

    public static class LanguageRecord {
        public String language_code;
        public String page_name;
    }
}
