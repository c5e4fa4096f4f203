/*
 * Loads a packed file of points of interest and answers lookups on it. The constructor reads the
 * file's sections in a fixed order: the fixed-size index table, three KD indexes with their city
 * lists, and the shared city payload. It then records where the search blob and the POI records
 * begin, and keeps the file open for random access. Text and image readers turn an index into an
 * EntityReference and seek to poi_base_offset plus its offset. Every reader shares one
 * RandomAccessFile position, so each one seeks before it reads.
 */
package com.bradaro.app.bradaro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;



public class GridCell
{
	byte[] index_table_blob = null;
	/**
	 * Bytes per index entry: two longs (offset, page id) and five 4-byte values (lat, lng, two
	 * access counts, language bits), 36 in all, in the order get_entity_ref reads them.
	 */
	int INDEX_ENTRY_SIZE = 8+8+4+4+4+4+4;
	KDIndex kd_index;
	
	// cities
	byte[] cities_list = null;
	/**
	 * The result indices of this KD index select 12-byte records in cities_list; pop_city_kd_index
	 * pairs with pop_cities_list in the same way.
	 */
	KDIndex city_kd_index = null;
	/**
	 * Holds city names and populations; each city record points into it by byte position.
	 */
	byte[] cities_payload = null;
	
	// populated cities
	byte[] pop_cities_list = null;
	KDIndex pop_city_kd_index = null;

	// search follows
	long search_blob_offset;
	/**
	 * Absolute base for EntityReference.offset, which is relative to this value.
	 */
	long poi_base_offset;

	/**
	 * The file pointer is state shared by all readers, so a read that skips its seek would start
	 * wherever the previous call left off.
	 */
	RandomAccessFile data_blob;
	
	
    public GridCell(Context context, String dataset_name, String data_path)
    {
		// Open blob
		File main_data_file = Misc.main_data_file;
		// Sections must be read in exactly this order; each one is preceded by its size as an int,
		// except the index table, which is preceded by an entry count as a long.
		try (DataInputStream ds = new DataInputStream(new FileInputStream(main_data_file)))
		{

			// Read blob table of contents and index data
			long poi_count = ds.readLong();
			// For example, 1000 entries need 36000 bytes.
			index_table_blob = new byte [(int) poi_count*INDEX_ENTRY_SIZE];
			ds.read(index_table_blob);
			
			// read KD index blob
			int kd_blob_size = ds.readInt();
			byte[] kd_blob = new byte[kd_blob_size];
			ds.read(kd_blob);
        	kd_index = new KDIndex(kd_blob);        	
        	
        	// read cities index blob
        	int cities_size = ds.readInt();
        	cities_list = new byte[cities_size];
        	ds.read(cities_list);
			int kd_cities_blob_size = ds.readInt();
			byte[] kd_cities_blob = new byte[kd_cities_blob_size];
			ds.read(kd_cities_blob);
        	city_kd_index = new KDIndex(kd_cities_blob);

        	int pop_cities_size = ds.readInt();
        	pop_cities_list = new byte[pop_cities_size];
        	ds.read(pop_cities_list);
			int kd_pop_cities_blob_size = ds.readInt();
			byte[] kd_pop_cities_blob = new byte[kd_pop_cities_blob_size];
			ds.read(kd_pop_cities_blob);
        	pop_city_kd_index = new KDIndex(kd_pop_cities_blob);        	

			int cities_payload_size = ds.readInt();
			cities_payload = new byte[cities_payload_size];
			ds.read(cities_payload);
        	
        	
        	// determine search blob offset (stored offset + long + int header)
			search_blob_offset = ds.readLong() + 8 + 4;
			
			// skip the search blob, then determine poi base offset
			int search_blob_size = ds.readInt();
			ds.skipBytes(search_blob_size);
			
			// The base is the stored long plus the 8 bytes of that long.
			poi_base_offset = ds.readLong() + 8;	
			
			
			// open random acc file
			data_blob = new RandomAccessFile(main_data_file, "r");
		} // try
		catch (Exception e)
		{
			throw new RuntimeException(e); // a cell without its indexes is of no use
		}
	
	
	}



    
    // extracts entity reference from the index table
	public EntityReference get_entity_ref(int index)
	{
		// ByteBuffer is big-endian by default, the same byte order DataInputStream uses.
		ByteBuffer buf = ByteBuffer.wrap(index_table_blob);
		int offset = index * INDEX_ENTRY_SIZE; 
		
		EntityReference ref = new EntityReference();
		ref.index = index;
		ref.offset = buf.getLong(offset); offset += 8;
		ref.page_id = buf.getLong(offset); offset += 8;
		ref.lat = buf.getFloat(offset); offset += 4;
		ref.lng = buf.getFloat(offset); offset += 4;
		ref.num_accesses_page = buf.getFloat(offset); offset += 4;
		ref.num_accesses_image = buf.getFloat(offset); offset += 4;
		ref.lang_availability_bits = buf.getInt(offset); offset += 4;

		// Page accesses scaled by the image-to-page ratio, capped at 1: page 200 and image 50
		// gives 200*0.25 = 50, and image 400 gives 200. A page count of 0 yields 0 and avoids
		// dividing by zero.
		ref.importance = (ref.num_accesses_page == 0) ? 0 : ref.num_accesses_page*Math.min(1.0f, (ref.num_accesses_image / ref.num_accesses_page));    	
		
		return ref;
	}
	
	/**
	 * Inflates a gzip byte array one byte at a time; an IOException, such as from malformed input,
	 * is rethrown unchecked.
	 */
	public static byte[] decompress(byte[] data) 
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			GZIPInputStream gzip_stream = new GZIPInputStream(new ByteArrayInputStream(data));
		    InputStream  gzip_input = new BufferedInputStream(gzip_stream);
		
			int i;
			
			while ((i = gzip_input.read()) != -1)
				baos.write(i);
			
			baos.close();
			gzip_input.close();
			gzip_stream.close();
		}
		catch(IOException e)
		{
			throw new RuntimeException(e);
		}
		
		return baos.toByteArray();
	}
	
	
	/**
	 * Strings are stored as a signed short length followed by bytes decoded with the platform
	 * default charset.
	 */
	private String read_string() throws IOException
	{
		int len = data_blob.readShort();
		byte[] str_data = new byte[len];
		data_blob.read(str_data);
		return new  String(str_data);		
	}
	
	// reads text-only POI data
	public POIData read_POI_text(int reference_index, boolean want_all_languages)
	{
		// If an IOException occurs, the partly filled result is still returned.
		POIData ret = new POIData();
		
		try
		{
			EntityReference ref = get_entity_ref(reference_index);
			data_blob.seek(poi_base_offset + ref.offset);

			// The leading int is the jump distance that read_POI_image uses to skip to the image.
			data_blob.readInt();
			
			int num_languages = data_blob.readShort();
			int len_after = data_blob.readInt();
			
			boolean primary = true;
			int text_offset = 0;
			for (int i=0; i<num_languages; i++)
			{
				String langstr = read_string();
				// Offset of this language's text, counted from the end of the language table.
				int langoff = data_blob.readInt();

				String page_name = read_string();
				
				// Both strings are read before this skip, so the file stays aligned even when a
				// language is left out.
				if (!want_all_languages && !Misc.is_lang_enabled(langstr)) continue;
				
				// The first accepted language is chosen, and a later one equal to the preferred
				// language replaces it: with en then de and de preferred, de wins; with fr
				// preferred, en stays.
				if (primary || langstr.equals(Misc.preferred_language))
				{
					ret.source_dump_2letters = langstr;
					ret.page_name = page_name;
					primary = false;
					text_offset = langoff;
				} // primary
				
				POIData.LanguageRecord rec = new POIData.LanguageRecord();
				rec.language_code = langstr;
				rec.page_name = page_name;			
				
				ret.available_languages.add(rec);						
			}
			
			// end of the per-language text block
			long text_end = data_blob.getFilePointer() + len_after;

			data_blob.skipBytes(text_offset); // skip to the selected language's text
			
			ret.page_id_in_source_dump = data_blob.readLong();
			ret.page_text_first_compressed = new byte[data_blob.readShort()];
			data_blob.read(ret.page_text_first_compressed);
			ret.page_text_rest_compressed = new byte[data_blob.readInt()];
			data_blob.read(ret.page_text_rest_compressed);
			
			
			// jump past the text block
			data_blob.seek(text_end);

			ret.license = read_string();
			ret.author = read_string();
			ret.img_source_address = read_string();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return ret;		
	}

	
	/**
	 * Reads the image that follows a POI's text part: the record's first int is the distance from
	 * the record start to an int length and the encoded image bytes.
	 */
	public Bitmap read_POI_image(int reference_index, boolean scale_down)
	{
		Bitmap ret = null;
		
		try
		{
			long t0 = System.currentTimeMillis();
			EntityReference ref = get_entity_ref(reference_index);
			data_blob.seek(poi_base_offset + ref.offset);

			int len_after = data_blob.readInt();
			
			// SKIPALL
			data_blob.seek(poi_base_offset + ref.offset + len_after);
			
			long t_a = System.currentTimeMillis();
			int icon_len = data_blob.readInt();
			byte[] poi_icon_data = new byte[icon_len];
			data_blob.read(poi_icon_data);
			
			long t_b = System.currentTimeMillis();
			
			if (scale_down)
			{
				ret = BitmapFactory.decodeByteArray(poi_icon_data, 0, poi_icon_data.length);
				// scale
				
				float aspect = (float)ret.getHeight() / ret.getWidth();
				
				int original_width = ret.getWidth();
				int original_height = ret.getHeight();
				
				int width = original_width;
				int height = original_height;
				// Landscape images are capped at 256 wide and others at 168 high, the other side
				// following the aspect ratio; neither side grows. For example, 1024x512 becomes
				// 256x128 and 300x600 becomes 84x168.
				if (aspect < 1.0f)
				{
					width = Math.min(ret.getWidth(), 256);
					height = Math.min(ret.getHeight(), (int) (width*aspect));
				}
				else
				{
					height = Math.min(ret.getHeight(), 168);
					width = Math.min(ret.getWidth(), (int) ((float) height / aspect));
				}
				
				ret = Bitmap.createScaledBitmap(ret, width, height, true);
			}
			else
				ret = BitmapFactory.decodeByteArray(poi_icon_data, 0, poi_icon_data.length);
			
			long t_c = System.currentTimeMillis();
			// Prints milliseconds spent on the header seek, on reading the bytes, and on decoding.
			System.out.println("Read image: " + (t_a-t0) + " " + (t_b-t_a) + " " +(t_c-t_b));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return ret;
	}
	
	
	/**
	 * Non-static, so each node is tied to its enclosing cell, which is also stored in source_cell.
	 */
	public class SearchNode
	{
		String common_prefix;
		ListEntry[] entries;
		GridCell source_cell;
	}
	
	public static class ListEntry
	{
		String from_postfix;
		String next_char;
		String to_postfix;
		int actual_common_prefix;
		int actual_common_prefix_next;
		int target_idx;
		boolean is_leaf = false;
		
		float lat,lng;
		long page_id;
		
		int[] most_popular;
		int[] most_popular_lang;
	}
	
	
	/**
	 * Node layout: short-prefixed common prefix, short entry count, then per entry one
	 * most-popular int and short, two shorts, short-prefixed next char, leaf flag byte, target
	 * int, and from_postfix. Leaves then hold page id and coordinates; other entries hold
	 * to_postfix.
	 */
	public SearchNode load_search_node(int offset)
	{
		SearchNode node = new SearchNode();
		node.source_cell = this;
		
		try
		{
		
		data_blob.seek(search_blob_offset + offset);
		byte[] common_prefix_data = new byte[data_blob.readShort()];
		data_blob.read(common_prefix_data);
		node.common_prefix = new String(common_prefix_data);
		int entry_count = data_blob.readShort();
		node.entries = new ListEntry[entry_count];
		for (int i=0; i<entry_count; i++)
		{
			ListEntry ent = new ListEntry();
			node.entries[i] = ent;
			ent.most_popular = new int[1];
			ent.most_popular_lang = new int [1];
			for (int j=0; j<1; j++)
			{
				ent.most_popular[j] = data_blob.readInt();
				ent.most_popular_lang[j] = data_blob.readShort();
			}
			ent.actual_common_prefix = data_blob.readShort();
			ent.actual_common_prefix_next = data_blob.readShort();
			byte[] next_char_data = new byte[data_blob.readShort()];
			data_blob.read(next_char_data);
			ent.next_char = new String(next_char_data);
			ent.is_leaf = (data_blob.readByte() == 1);
			ent.target_idx = data_blob.readInt();
			// For a leaf, the target becomes the most popular index, so it points into the index
			// table rather than at another node.
			if (ent.is_leaf)
				ent.target_idx = ent.most_popular[0];
			byte[] from_postfix_data = new byte[data_blob.readShort()];
			data_blob.read(from_postfix_data);
			ent.from_postfix = new String(from_postfix_data);
			
			if (ent.is_leaf)
			{
				ent.page_id = data_blob.readLong();
				ent.lat = data_blob.readFloat();
				ent.lng = data_blob.readFloat();
			}
			else
			{
				byte[] to_postfix_data = new byte[data_blob.readShort()];
				data_blob.read(to_postfix_data);
				ent.to_postfix = new String(to_postfix_data);
			}
		}
		
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return node;
	}	
	
	
	/**
	 * The length of results caps the number of matches; slots past the returned count are left
	 * untouched.
	 */
	public int GetClosest(float[] latlng, EntityReference[] results)
	{
		float[] normalized_latlng = latlng.clone();
		Misc.normalize_latlng(normalized_latlng);
		
		
		int[] result_indices = new int[results.length];
		int num_results = kd_index.get_closest(normalized_latlng, result_indices);
		
		
		for (int i=0; i<num_results; i++)
		{
			results[i] = get_entity_ref(result_indices[i]);
		}
		
		return num_results;
	}

	
	public static class City
	{
		String name;
		long population;
		
		float lat,lng;
	}
	
	public City[] get_closest_cities(int count, float lat, float lng, boolean populated_cities_only)
	{
		float normalized_latlng[] = {lat, lng};
		Misc.normalize_latlng(normalized_latlng);
		int[] result_indices = new int[count];
		// The flag picks the KD index and, below, the matching list, so the two always agree.
		int num_results = (populated_cities_only ? pop_city_kd_index : city_kd_index).get_closest(normalized_latlng, result_indices);
		
		City[] results = new City[num_results];
		for (int i=0; i<num_results; i++)
		{
			int idx = result_indices[i];
			City city = new City();
			results[i] = city;
			
			// City records are 12 bytes: an int payload position, then float lat and float lng.
			int pos = idx*(4+4+4);
			ByteBuffer buff = ByteBuffer.wrap(populated_cities_only ? pop_cities_list : cities_list);
			
			int name_location = buff.getInt(pos); pos += 4;
			city.lat = buff.getFloat(pos); pos += 4;
			city.lng = buff.getFloat(pos); pos += 4;
			
			ByteBuffer payload_buff = ByteBuffer.wrap(cities_payload);	
			// The payload record is an int name length, the name bytes, then a long population.
			byte[] name_buff = new byte[payload_buff.getInt(name_location)]; name_location += 4;
			System.arraycopy(cities_payload, name_location, name_buff, 0, name_buff.length); name_location += name_buff.length;
			city.name = new String(name_buff);
			city.population = payload_buff.getLong(name_location);
		}

		return results;
	}
	

	/**
	 * Decoded copy of one 36-byte index entry; index is its position in the table.
	 */
	public static class EntityReference
	{
		float num_accesses_page;
		float num_accesses_image;
		long offset;
		long page_id;
		int index;
		int lang_availability_bits;
		float lat,lng;
		float importance;
	}
	
}
