/*
 * Wraps one GridCell and an ImageProcessor, turning the cell's nearest-entity lookups into POI
 * objects filtered by the user's enabled languages. Each POI is built with this manager, the image
 * processor and a POI_Reference naming its cell and entry. load_text and load_image then read that
 * entry from its cell by index.
 */
package com.bradaro.app.bradaro;

import android.content.Context;
import android.graphics.Bitmap;

public class GridManager
{
    // reference pair
    public static class POI_Reference {
        GridCell.EntityReference reference;
        GridCell m_cell;
    	
    }
    
	GridCell cell;
	private ImageProcessor image_processor;
	
	public GridManager(Context context, Res res)
	{
		cell = new GridCell(context, "default", "");
		image_processor = new ImageProcessor(res);
	}
	
	// returns the n POIs closest to a coordinate.
	public int GetClosest(float[] latlng, POI[] results)
	{
		GridCell.EntityReference[] refs = new GridCell.EntityReference[results.length];
		int n_found = cell.GetClosest(latlng, refs);
		
		// translate into POI_References
		// keep bounds
		String[] dataset_langs = Misc.get_available_languages();
		boolean[] user_langs = Misc.get_lang_bools();
		float max_pages = 0;
		float max_imgs = 0;
		int num_results = 0;
		// An entry is kept when any language the user enabled has its dataset bit set; user_langs
		// is indexed in step with dataset_langs, and a dataset index of 2 tests mask 1<<2 = 4.
		for (int i=0; i<n_found; i++) {
			GridCell.EntityReference ref = refs[i];
			boolean want_poi = false;
			for (int l=0; l<dataset_langs.length; l++) {
				if (!user_langs[l]) continue;
				int bit = Misc.get_dataset_lang_index(dataset_langs[l]);
				
				if ((ref.lang_availability_bits & (1<<bit)) != 0)
					want_poi = true;
			}
			if (!want_poi) continue;
			
			// The maxima are taken over kept entries only.
			max_pages = Math.max(max_pages, ref.num_accesses_page);
			max_imgs = Math.max(max_imgs, ref.num_accesses_image);
			
			POI_Reference poi_ref = new POI_Reference();
			poi_ref.m_cell = cell;
			poi_ref.reference = ref;
			results[num_results] = new POI(this, image_processor, poi_ref);
			num_results++;
		}
		
		// normalize
		for (int i=0; i<n_found; i++) {
			GridCell.EntityReference ref = refs[i];
			ref.num_accesses_page /= max_pages;
			ref.num_accesses_image /= max_imgs;
		}
		
		return num_results;
	}
	
	POIData load_text(POI poi, POI_Reference ref)
	{
		return ref.m_cell.read_POI_text(ref.reference.index, false);
	}
	
	Bitmap load_image(POI poi, POI_Reference ref, boolean for_crop) {
		return ref.m_cell.read_POI_image(ref.reference.index, for_crop);
	}
	
	public GridCell.SearchNode load_search_node(int offset)
	{
		return cell.load_search_node(offset);
	}
	
	public GridCell.City get_closest_city(float lat, float lng)
	{
		// Asks the cell for a single city and returns that one.
		return cell.get_closest_cities(1, lat, lng, false)[0];
	}

}
