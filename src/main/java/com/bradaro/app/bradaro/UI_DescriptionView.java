/*
 * Shows a POI's article as a paged overlay. Page -1 is an intro page with image attribution, a QR
 * code and a source link; pages 0 and up hold the formatted article text, with as many lines per
 * page as line_widths has entries. prepare formats the text for a new POI, partly while the
 * overlay animates in, and prepare_text finishes it in a later draw. configure_text_height sizes
 * the lines from the cached bounds, and draw renders the old and current page in a sliding
 * cross-fade driven by page_change_transition. Taps change the text size or page, open links in a
 * browser, pick an article language or close the overlay; size and language changes are stored as
 * preferences and reformat the text through trigger_reload.
 */
package com.bradaro.app.bradaro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rundbligg.switzerland.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UI_DescriptionView extends UI_Overlay {
	/**
	 * Per-line pixel widths shared by all instances. Its length is the number of lines per page
	 * used by draw and get_num_pages, so configure_text_height must run before either, since both
	 * divide by it.
	 */
	public static int [] line_widths = null;
	/**
	 * Article text size in pixels: the preferred size times the draw scale, used whenever the text
	 * is formatted.
	 */
	public static float target_text_size = 0.0f;
	public TextFormatter.TextAndPaint formatted_desc = null;

	private long last_page_id = -1;
	/**
	 * Current page: -1 is the intro page, and 0 to get_num_pages() - 1 are text pages; draw clamps
	 * it into that range on every frame.
	 */
	int page_offset = 0;

	/**
	 * Bounds and step for the preferred article text size, which the lower corner taps change.
	 */
	public float min_text_size = 16.0f;
	public float max_text_size = 32.0f;
	public float text_size_increase_step = 2.0f;

	private Paint wiki_pagenr_paint;
	private Paint circle_border_paint = new Paint();
	private Paint t_paint;
	private Paint arrow_paint;

	public UI_DescriptionView(Context ctx, UserInterface user_interface, Res resources) {
		super(ctx, user_interface, resources);
		res = resources;

		// Base size 10; draw multiplies it by the draw reference scale on a per-frame copy.
		wiki_pagenr_paint = TextFormatter.createTextPaint(Color.WHITE, 10);

		circle_border_paint.setAntiAlias(true);
		circle_border_paint.setDither(true);
		circle_border_paint.setStyle(Paint.Style.STROKE);
		// Stroke used for the rounded border drawn around the image thumbnail.
		circle_border_paint.setStrokeWidth(2);

		arrow_paint = new Paint();
		arrow_paint.setAntiAlias(true);
		arrow_paint.setDither(true);
		arrow_paint.setStyle(Paint.Style.STROKE);

		arrow_paint.setColor(Color.parseColor("#FFFFFF"));
		arrow_paint.setStrokeJoin(Paint.Join.ROUND);
		arrow_paint.setStrokeCap(Paint.Cap.ROUND);


		t_paint = TextFormatter.createTextPaint(Color.WHITE, text_height);
	}

	public void set_page_offset(int page_offset) { this.page_offset = page_offset; }


	@Override
	public boolean on_back_pressed( boolean simulation ) {
		// A simulated back, or a back on any text page, closes the overlay. Only a real back on
		// the intro page moves to page 0 with the slide animation instead.
		if((simulation || page_offset != -1)) {
			m_userInterface.transition_to_overlay(null, this);
			return true;
		}
		// Marks the outgoing page as the intro page, so draw fades the image in during the second
		// half of the transition.
		last_page_offset = -1;
		trigger_next_page(true);
		page_change_transition.set(0.0f);
		m_userInterface.animator.transition(page_change_transition, 0.3f, 1.0f);
		return true;
	}


	public void trigger_next_page( boolean scrolling_horizontally) {
		// Stops at the last page: with 25 lines at 11 per page there are 3 pages, so page_offset
		// never passes 2.
		if(page_offset < get_num_pages() - 1) {
			page_offset++;
			scroll_horizontal = scrolling_horizontally;
		}
	}
	public void trigger_previous_page( boolean scrolling_horizontally) {
		// Can step below page 0 to the intro page -1, but no further.
		if(page_offset > -1) {
			page_offset--;
			scroll_horizontal = scrolling_horizontally;
		}
	}


	/**
	 * Opens a map app at the POI through a geo: URI that carries the coordinates, with the page
	 * name as the label. Nothing happens when no activity can handle the URI.
	 */
	private void trigger_routing() {
		float lat = m_target_poi.get_lat();
		float lng = m_target_poi.get_lng();

		String params = lat + "," + lng
				+ "?q=" + lat  + "," + lng+ "(" + m_target_poi.full_data().page_name + ")";
		Intent mapIntent = new Intent(Intent.ACTION_VIEW);
		mapIntent.setData(Uri.parse("geo:"+  params));
		if (mapIntent.resolveActivity(m_userInterface.m_context.getPackageManager()) != null) {


			// Starting an activity from a watch face context needs a new task.
			if(m_userInterface.is_watchface) {
				mapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			}
			m_userInterface.m_context.startActivity(mapIntent);

		}

	}

	/**
	 * Reformats the article after a text size or language change while keeping the reader on the
	 * same page.
	 */
	void trigger_reload() {
		int old_page  = page_offset;
		// Clears the remembered page id so that prepare does not skip this POI as already
		// prepared.
		last_page_id = 0;

		m_userInterface.unload_pois();
		for(POI lp : m_userInterface.m_used_pois) {
			lp.unload();
		}
		m_userInterface.m_sectored_poi_view.reload_loaded_pois();


		// Recomputes the line count and widths for the new text size before the text is formatted
		// again.
		configure_text_height(m_userInterface.m_draw_reference_scale);

		if(m_target_poi != null) {
			m_target_poi.unload();
			m_target_poi.full_data();
			set_target_poi(m_target_poi);
		}
		// prepare resets the page to 0 when it runs, so the saved page is written back here; draw
		// clamps it if the new text has fewer pages.
		page_offset  = old_page;

	}

	/**
	 * Fills items with one display name per language code, in the same order, so index i maps to
	 * langs.get(i). It then appends one extra entry at index langs.size(), which click handling
	 * treats as not being a language.
	 */
	private void update_language_options_list(List<String> items, LinkedList<String> langs) {
		items.clear();
		for(int i = 0; i < langs.size(); ++i) {
			items.add(Misc.get_language_infos(langs.get(i)) [0]); // get language display name
		}
		// add pseudo option for "other..."
		items.add("\uf410");
	}

	/**
	 * Shows a single-choice dialog of the POI's enabled article languages. Picking one stores it
	 * as the preferred language and reformats the article.
	 */
	private void choose_language() {
		final List<String> items = new ArrayList<>();
		final LinkedList<String> langs = new LinkedList<>();
		for(POIData.LanguageRecord lang : m_target_poi.full_data().available_languages) {
			if (!Misc.is_lang_enabled(lang.language_code)) {
				continue;
			}
			langs.add(lang.language_code);
		}

		update_language_options_list(items, langs);

		// Item text size is 12% of the description mode's width: with a width of 400 it is 48 px,
		// and the dialog becomes 124 px wide.
		final float ITEM_SIZE = m_userInterface.ui_description_mode.cached_bounds.width() * 0.12f;

		AlertDialog.Builder builder = new AlertDialog.Builder(m_context, R.style.MyDialogTheme);
		builder.setSingleChoiceItems(
				new ArrayAdapter<String>(m_context, android.R.layout.simple_list_item_1, items) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						// The extra last entry is drawn at 70% size and in the passive color.
						final boolean is_fa_symbol = position == langs.size();
						TextView view = (TextView) super.getView(position, convertView, parent);
						view.setTypeface(m_userInterface.m_res.font_awesome);
						view.setTextColor(is_fa_symbol ? m_userInterface.color4_bg_passive_element : Color.WHITE);
						view.setText(items.get(position));
						view.setTextSize(TypedValue.COMPLEX_UNIT_PX, ITEM_SIZE * (is_fa_symbol ? 0.7f : 1.0f));
						view .setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
						view.setPadding(15,15,15,15);
						return view;
					}
				},
				-1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int pos) {
				// Choosing the extra entry only closes the dialog.
				boolean is_fa_symbol = pos == langs.size();

				if(!is_fa_symbol) {
					Misc.preferred_language = langs.get(pos);
					System.out.println("Setting preferred to " + Misc.preferred_language);
					// The choice takes effect at once through trigger_reload and is then
					// persisted.
					trigger_reload();
					Misc.store_preferences(m_userInterface.m_context);
				}
				// on item click
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();

		final int dialog_width = (int)(2.6 * ITEM_SIZE);

		if(!m_userInterface.is_watch) {
			// On non-watch devices the dialog content is narrowed to dialog_width and centered
			// once the dialog is shown.
			alert.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialog) {
					AlertDialog dialog_cast = (AlertDialog) dialog;
					Window window = dialog_cast.getWindow();
					LinearLayout.LayoutParams content_params;
					View content_view = window.getDecorView().findViewById(android.R.id.content);
					content_params = (LinearLayout.LayoutParams) content_view.getLayoutParams();
					content_params.width = dialog_width;
					content_params.gravity = Gravity.CENTER;
					content_view.setLayoutParams(content_params);
				}
			});
		}

		alert.show();


		// The same width is applied to the window attributes after show; copying the attributes
		// first keeps the window's other settings.
		if(!m_userInterface.is_watch) {
			WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
			layoutParams.copyFrom(alert.getWindow().getAttributes());
			layoutParams.width = dialog_width;
			alert.getWindow().setAttributes(layoutParams);
		}
	}

	/**
	 * When false, the page slide runs vertically instead, at 30% of the horizontal distance.
	 */
	boolean scroll_horizontal = true;

	/**
	 * x and y are fractions of the view, and the branches are tested in order. The lower corners
	 * (y > 0.75, with x < 0.33 or x > 0.66) change the text size before the side columns (x < 0.25
	 * or x > 0.75) can page, so a tap at x 0.2, y 0.8 lowers the size from 18 to 16 instead of
	 * paging back. Confirm swipes never change the size or open links.
	 */
	@Override
	public void user_interaction_tap(WWInput.Action action, float x, float y, float velocity, boolean is_confirm_swipe) {
		try {
			int old_page = page_offset;

			if ((x < 0.33f && !is_confirm_swipe && y > 0.75f)) {
				m_userInterface.new_touch_sector(UserInterface.FEEBACK_TYPE.LEFT_LOWER);
				// Clamped to min_text_size: at 16 a further tap stays at 16 but still reloads.
				Misc.article_text_size = Math.max(min_text_size, Misc.article_text_size - text_size_increase_step);
				Misc.store_preferences(m_userInterface.m_context);
				trigger_reload();
			}
			else if ((x > 0.66f && !is_confirm_swipe && y > 0.75f)) {
				m_userInterface.new_touch_sector(UserInterface.FEEBACK_TYPE.RIGHT_LOWER);
				Misc.article_text_size = Math.min(max_text_size, Misc.article_text_size + text_size_increase_step);
				Misc.store_preferences(m_userInterface.m_context);
				trigger_reload();
			}
			else if ((x < 0.25f)) {
				if(!is_confirm_swipe) {
					m_userInterface.new_touch_sector(UserInterface.FEEBACK_TYPE.LEFT_UPPER_TWOTHIRDS);
				}
				trigger_previous_page(true);
			}
			else if ((x > 0.75f)) {
				if(!is_confirm_swipe) {
					m_userInterface.new_touch_sector(UserInterface.FEEBACK_TYPE.RIGHT_UPPER_TWOTHIRDS);
				}
				trigger_next_page(true);
			}
			else if ((page_offset == -1 && !is_confirm_swipe) &&y <= 0.5f) {
				// Intro page only: the upper half opens the image source in a browser, adding a
				// scheme when the stored address has none.
				String url = m_target_poi.full_data().img_source_address;
				if(!url.startsWith("http")) {
					url = "http://" + url;
				}

				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				if(m_userInterface.is_watchface) {
					browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				}
				m_userInterface.m_context.startActivity(browserIntent);
			}
			else if ((page_offset == -1 && !is_confirm_swipe)  && y > 0.5f) {
				// The lower half of the intro page opens the article by its page id, on the
				// Wikipedia site for the article's two-letter code.
				if(!is_confirm_swipe) {
					String url = "http://" + m_target_poi.full_data().source_dump_2letters + ".wikipedia.org/?curid=" + m_target_page_id;
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if(m_userInterface.is_watchface) {
						browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					}
					m_userInterface.m_context.startActivity(browserIntent);
				}

			}else if(y < 0.275f) {
				// The top band goes back and returns early, so no page animation starts; the final
				// else does the same for the remaining middle area.
				if(is_confirm_swipe) { on_back_pressed(is_confirm_swipe);
					return; }
				on_back_pressed(is_confirm_swipe);
				return;
			}
			else if(y  > 0.88f){
				// The bottom band opens the language chooser.
				if(!is_confirm_swipe) {
					choose_language();
				}
			}
			else {

				on_back_pressed( is_confirm_swipe);
				return;
			}


			// Any page change from this tap starts the slide from the old page, with the
			// transition reset to 0.
			if(old_page != page_offset) {
				last_page_offset = old_page;
				page_change_transition.set(0.0f);
				m_userInterface.animator.transition(page_change_transition, 0.3f, 1.0f);
			}
		} catch ( Exception e) { e.printStackTrace(); }
	}

	/**
	 * Bounds stored by configure and read by configure_text_height to size the lines.
	 */
	Rect cached_bounds = new Rect();
	public void configure(Rect bounds) {
		cached_bounds.set(bounds);
	}


	Matrix scratch_matrix = new Matrix();
	Matrix scratch_matrix_2 = new Matrix();


	private float text_height = 45.0f;

	/**
	 * Sets target_text_size and works out how many lines fit in 55% of the cached height: a height
	 * of 400 with a 20 px line gives ceil(220 / 20) = 11 lines per page. The array is reused when
	 * the count is unchanged.
	 */
	public void configure_text_height(float scale) {
		target_text_size = Misc.article_text_size  * scale;
		Paint paint = TextFormatter.createTextPaint(Color.WHITE, target_text_size);
		Paint.FontMetricsInt fms = paint.getFontMetricsInt();
		float font_line_height = fms.descent - fms.ascent;

		// assume 55% of the screen height for text
		int num_lines = (int)(Math.ceil(cached_bounds.height() * ( 0.55f) / (font_line_height)));
		// Watches leave a 10% margin; other devices use the full width.
		int line_width = (int)(cached_bounds.width() * (m_userInterface.is_watch ? 0.9f : 1.0f) );
		if(line_widths == null || line_widths.length != num_lines) {
			line_widths = new int[num_lines];
		}
		for(int i = 0; i < line_widths.length; ++i) {

			if(Core.is_round) {
				// narrow the lines towards the bottom of a round screen
				float t = (i + 1) / (line_widths.length * 0.5f) - 1.0f;

				float mult = t < 0 ? 0.9f : ((float) (Math.cos(t * Math.PI * 0.35)) * 0.9f);
				line_widths[i] = (int) (cached_bounds.width() * mult);
			}
			else {
				line_widths[i] = line_width;
			}
		}
	}

	/**
	 * Page being left in the current transition; -1 is the intro page.
	 */
	private int last_page_offset = 0;
	/**
	 * Runs from 0 to 1 for each page change: the first half fades out the old page and the second
	 * half fades in the new one.
	 */
	public Animator.AnimatedValue<Float> page_change_transition = new Animator.AnimatedValue<>(1.0f, Animator.FloatAnimatorLinear);

	/**
	 * Draws the image thumbnail, then, for the outgoing and incoming pages in turn, their text or
	 * intro content, the title, the arrows and the size icons. Everything is faded by the
	 * overlay's visibility and by page_change_transition.
	 */
	@Override
	public void draw(Canvas canvas, Rect bounds) {
		prepare_text(); // the rest of an article opened while animating
		Animator animator = m_userInterface.animator;
		Paint arrow_paint = this.arrow_paint;
		Paint paint = new Paint(formatted_desc.paint);
		Paint wiki_pagenr_paint = new Paint(this.wiki_pagenr_paint);

		float fade = get_fade_visibility();
		// Only the upper half of the overlay fade shows content: 0.75 maps to 0.5, and anything at
		// or below 0.5 maps to 0.
		fade = fade > 0.5f ? (fade - 0.5f) * 2.0f : 0.0f;
		final int alpha = (int)(255 * fade);

		// Copies the shared arrow paint before changing its alpha, so the field keeps its own
		// value.
		if(in_transition()) {
			arrow_paint = new Paint(arrow_paint);
			arrow_paint.setAlpha(alpha);
			wiki_pagenr_paint.setAlpha(alpha);
		}

		paint.setAntiAlias(true);

		wiki_pagenr_paint.setTextSize(wiki_pagenr_paint.getTextSize() * m_userInterface.m_draw_reference_scale);
		// Content sits up to 5% of the height lower while it fades in.
		float page_vertical_offset_factor = (1.0f - fade) * 0.05f;
		final float text_start_y = 0.35f 		+ page_vertical_offset_factor;
		final float title_y = 0.03f				+ page_vertical_offset_factor;


		int lines_per_page = line_widths.length;
		int num_pages = (formatted_desc.lines.length - 1) / lines_per_page + 1;


		// Clamping keeps both pages valid after reformatting has produced fewer pages.
		page_offset = Math.max(-1, Math.min(num_pages - 1, page_offset));
		last_page_offset = Math.max(-1, Math.min(num_pages - 1, last_page_offset));

		float page_change_t = animator.interpolate_float(page_change_transition, 0.0f, 1.0f);
		// Between text pages the image follows the overlay fade. Moving to the intro page it fades
		// out over the first half of the transition, and leaving the intro page it fades in over
		// the second half, so at t = 0.75 its alpha factor is 0.5.
		float fade_to_next = (page_offset != -1 && last_page_offset != -1) ? fade
				: Misc.clamp(page_offset == -1 ? (1.0f - 2.0f * page_change_t) : (page_change_t - 0.5f) * 2.0f, 0.0f, 1.0f);


		// Once a move away from the intro page has finished, the previous page is treated as page
		// 0, so afterwards the image follows the plain fade.
		if(last_page_offset == -1 && page_change_t >= 1.0f) {
			last_page_offset = 0;
		}

		final int fade_to_next_alpha = (int)(255 * fade_to_next);

		Paint image_paint = new Paint();
		image_paint.setAlpha(fade_to_next_alpha);
		image_paint.setAntiAlias(true);

		circle_border_paint.setColor(m_userInterface.color4_bg_passive_element);
		circle_border_paint.setAlpha(fade_to_next_alpha);
		circle_border_paint.setAntiAlias(true);


		//
		// Draw image thumbnail
		//

		Bitmap bmp = target_poi.get_image(m_userInterface.is_watch);
		float norm_scale = 0.25f * Misc.get_scale_normalizer_y(target_poi.get_image(m_userInterface.is_watch), bounds);
		float image_y = 0.2f + page_vertical_offset_factor;
		Misc.draw_rect_image(canvas, bmp, bounds, image_paint, 0.5f, image_y, norm_scale, norm_scale);

		// Half sizes in pixels of the scaled image, used to frame it with a rounded border.
		float img_half_width = norm_scale * bmp.getWidth() * 0.5f;
		float img_half_height = norm_scale * bmp.getHeight() * 0.5f;

		Misc.drawRoundedRect(canvas,
				bounds.width() * 0.5f  - img_half_width , bounds.height() * image_y - img_half_height,
		  bounds.width() * 0.5f+ img_half_width, bounds.height() * image_y + img_half_height ,
		5.0f, 5.0f, false, circle_border_paint);

		// Same progress as page_change_t, kept under a local name that hides the field.
		float page_change_transition = animator.interpolate_float(this.page_change_transition, 0.0f, 1.0f);


		Paint title_paint = new Paint(paint);
		title_paint.setTextSize(title_paint.getTextSize() * 0.85f);
		title_paint.setColor(m_userInterface.color3);
		title_paint.setTypeface(TextFormatter.SERIF_TYPEFACE);
		title_paint.setTextAlign(Paint.Align.LEFT);

		Paint attrib_paint = new Paint(title_paint);
		attrib_paint.setColor(m_userInterface.color3_fg_optional);
		attrib_paint.setTextSize(attrib_paint.getTextSize() * 0.85f);

		final float page_move_range = 0.2f;
		// Moving forward, the old page slides left by 20% of the width and the new one enters from
		// the right; moving back, the directions swap.
		float last_page_x = last_page_offset < page_offset ? -page_move_range : page_move_range;
		final int num_pages_to_draw = 2;
		for(int page_sample = 0; page_sample < num_pages_to_draw; ++page_sample) {
			// Sample 0 is the page being left; sample 1 is the current page.
			int page_id = page_sample == 0 ? last_page_offset : page_offset;
			float x_offset = page_sample == 0 ? Misc.lerp(0.0f, last_page_x, page_change_transition)
					: Misc.lerp(-last_page_x, 0.0f, page_change_transition);
			float y_offset = 0.0f;
			if(!scroll_horizontal) {
				y_offset = x_offset * 0.3f;
				x_offset = 0.0f;
			}

			// Only one page is visible at a time: the old one during the first half of the
			// transition and the new one during the second.
			if((page_sample == 0 && page_change_transition >= 0.5f) || page_sample == 1 && page_change_transition < 0.5f) {
				continue;
			}

			// Old text fades out as t reaches 0.5, and new text fades in from 0.5 on; at t = 0.25
			// the old page has half the overlay fade.
			final float text_fade_progress = page_change_transition < 0.5f ?
					fade * (1.0f - 2.0f * page_change_transition) : fade * (page_change_transition - 0.5f) * 2.0f;
			final int text_alpha = (int)(text_fade_progress * 255);
			if(text_alpha == 0) {
				continue;
			}

			paint.setColor(this.m_userInterface.color2_fg_main_text);
			paint.setAlpha(text_alpha);
			paint.setAntiAlias(true);


			// Lines start at text_start_y plus one line height and step down by the text size.
			float x1  = bounds.width() * (0.5f + x_offset);
			float y1  = bounds.height() * (text_start_y + y_offset) + paint.getTextSize();
			if(num_pages > 0) {

				if (page_id != -1 && page_id < num_pages) {
					paint.setTypeface(null);
					paint.setTypeface(m_userInterface.m_res.font_readable);
					for (int i = 0; i < lines_per_page; ++i) {
						// Page page_id shows lines from page_id * lines_per_page onward, stopping
						// at the end of the text.
						int line = i + page_id * lines_per_page;
						if (line >= formatted_desc.lines.length) {
							break;
						}
						canvas.drawText(formatted_desc.lines[line], x1, y1, paint);
						y1 += paint.getTextSize();
					}
				}

			}

			if(page_id == -1)
			{
				// draw attribution on the intro page
				attrib_paint.setTextAlign(Paint.Align.CENTER);
				attrib_paint.setAlpha(text_alpha);

				// Author and license lines sit half a line spacing above and below the image
				// centre, where the hidden image would be.
				float d = attrib_paint.getTextSize() * 1.3f;
				float y = image_y * bounds.height();
				float x2 = bounds.width() * (0.5f + x_offset);

				attrib_paint.setTypeface(m_userInterface.m_res.font_awesome);
				System.out.println("Author is: [" + target_poi.full_data().author + "]");
				canvas.drawText("\uf03e" + " by " + target_poi.full_data().author,  x2, y - d * 0.5f, attrib_paint);

				canvas.drawText("\uf0e3" + " " + target_poi.full_data().license,  x2,  y + d * 0.5f, attrib_paint);



				Paint qr_paint = new Paint();
				qr_paint.setColor(m_userInterface.color1);
				qr_paint.setAlpha(text_alpha);
				qr_paint.setAntiAlias(true);

				// The QR code's scale follows the draw reference scale, and it is placed at 70% of
				// the height.
				float qr_scale = 5.5f * m_userInterface.m_draw_reference_scale;
				float qr_yf  = 0.7f + page_vertical_offset_factor + y_offset;
				if(qr != null) {
					Misc.draw_rect_image(canvas, qr, bounds, qr_paint, 0.5f + x_offset, qr_yf, qr_scale, qr_scale);
				}

				if(qr != null) {
					// place the link above the QR code and the source note above the link
					y = qr_yf * bounds.height() - qr_scale * qr.getHeight() * 0.5f * 1.15f;
					canvas.drawText("\uf266" + " " + m_target_address, x2,  y, attrib_paint);

				}

				// Without a QR code, y stays at the image centre, so this note lands one spacing
				// above it.
				canvas.drawText("\uf0f6" + " based on Wikipedia article", x2,  y - d, attrib_paint);

			}
			else if(page_id != -1) {
				// Text pages get a language icon at the bottom, over the band that opens the
				// chooser.
				Paint language_paint = new Paint();
				language_paint.setAlpha(alpha);
				language_paint.setAntiAlias(true);

				language_paint.setTextAlign(Paint.Align.CENTER);
				language_paint.setTextSize(24 * m_userInterface.m_draw_reference_scale);
				language_paint.setTypeface(m_userInterface.m_res.font_awesome);
				Paint.FontMetrics font_metrics = language_paint.getFontMetrics();


				// The icon is drawn at full strength only if some enabled language other than the
				// preferred one exists; otherwise it is drawn at half strength.
				boolean has_any_other_language = false;
				for(int i = 0; i < m_target_poi.full_data().available_languages.size(); ++i) {
					String language_code_other = m_target_poi.full_data().available_languages.get(i).language_code;

					if (!Misc.is_lang_enabled(language_code_other)) {
						continue;
					}
					if(!language_code_other.equals(Misc.preferred_language)) {
						has_any_other_language = true;
					}
				}


				language_paint.setColor(has_any_other_language ? m_userInterface.color4_bg_passive_element : m_userInterface.color4_bg_passive_element_half);

				canvas.drawText("\uf1ab", bounds.width() * 0.5f,  (0.92f + page_vertical_offset_factor) * bounds.height() - font_metrics.ascent, language_paint);
			}


			//
			// Draw article title
			//

			paint.setColor(this.m_userInterface.color1_fg_highlight);
			paint.setAlpha(alpha);
			paint.setAntiAlias(true);
			paint.setTextSize(m_userInterface.m_draw_reference_scale * 18);
			paint.setTypeface(m_resources.font_awesome);

			// The title is computed to fit 60% of the width.
			target_poi.calc_poi_name_full(paint, (int)(bounds.width() * 0.6f));
			String title = target_poi.poi_name_full_text;

			final boolean has_prev = this.page_offset > 0;
			final boolean has_next = this.page_offset < get_num_pages() - 1;

			// The title is shown only on text pages.
			if(page_id != -1 && this.page_offset >= 0) {
				if(page_sample == 0 && page_id == 0 && page_offset  == 0 && last_page_x < 0.0f) {
					// fade the title together with the page text
					paint.setAlpha(text_alpha );
				}

				if(m_userInterface.is_watch && Core.is_round) {
					// truncate with ellipsis on round watchfaces

					String ellipsis = "";
					// Characters are dropped from the end until the title plus the ellipsis fits
					// in 20% of the width. The ellipsis is added only after something was cut, and
					// an empty title ends the loop.
					int max_title_width = (int)(bounds.width() * 0.2f);

					while(paint.measureText(title + ellipsis) > max_title_width && title.length() != 0) {
						title = title.substring(0, title.length() - 1);
						ellipsis = "...";
					}

					title = title + ellipsis;

				}

				TextFormatter.TextAndPaint.draw_centered(canvas, bounds, 0.5f, title_y, new String[] { title }, paint);
			}


			Paint arrow_paint2 = new Paint(paint);
			arrow_paint2.setTypeface(m_userInterface.m_res.font_awesome);
			arrow_paint2.setColor(m_userInterface.color4_bg_passive_element);

			// Left marker: page 0 shows a separate symbol, since going back from there leads to
			// the intro page; later pages show a left triangle.
			if((this.page_offset == 0 || has_prev)) {
				String text ="\uf05a";
				if(this.page_offset != 0) {
					text  = "" + '\u25c0';
				}
				arrow_paint2.setAlpha(alpha);
				TextFormatter.TextAndPaint.draw_centered(canvas, bounds, 0.1f, text_start_y - 0.05f, new String[] { text }, arrow_paint2);
			}


			arrow_paint2.setAlpha(alpha);
			// The right triangle appears only when a next page exists.
			if(has_next) {
				String text =  '\u25b6' + "";
				TextFormatter.TextAndPaint.draw_centered(canvas, bounds, 0.9f, text_start_y - 0.05f, new String[] { text }, arrow_paint2);
			}

			arrow_paint2.setColor(m_userInterface.color4_bg_passive_element_half);
			// Text pages get two size icons at the lower left and right, matching the lower corner
			// tap zones that shrink and enlarge the text.
			if(page_offset != -1) {
				final float arrow_pos = Core.is_round ? (0.87f + page_vertical_offset_factor) : (0.94f  + page_vertical_offset_factor);
				for (int i = 0; i < 2; ++i) {
					String[] text2 = new String[1];
					text2[0] = i == 0 ? "\uf010" : "\uf00e";

					// Round screens pull the icons in to 0.24 of the width from the centre.
					float off = Core.is_round ? 0.24f : 0.33f;
					TextFormatter.TextAndPaint.draw_centered(canvas, bounds, 0.5f + off * (i == 0 ? -1.0f : 1.0f), arrow_pos, text2, arrow_paint2);
				}
			}
		}

	}

	/**
	 * Pages needed for all formatted lines, rounding up: 25 lines at 11 per page give 24 / 11 + 1
	 * = 3 pages; no formatted text gives 0.
	 */
	public int get_num_pages() {
		return formatted_desc == null ? 0 : (formatted_desc.lines.length - 1) / line_widths.length + 1;
	}

	/**
	 * Runs on every draw, but returns at once after a full format.
	 */
	private void prepare_text() {
		if(!not_fully_loaded) {
			return;
		}
		int while_in_transition 	 = 2;
		int fully_loaded		= 1000;

		int max_lines = fully_loaded;
		// While the overlay animates in on page 0, only two lines are formatted and the flag stays
		// set, so a later draw formats up to 1000 lines.
		if(page_offset == 0 && in_transition()) {
			// format only the first lines while animating
			max_lines = while_in_transition;
		}
		else {
			not_fully_loaded = false;
		}

		Paint paint = TextFormatter.createTextPaint(Color.WHITE,target_text_size);

		formatted_desc = TextFormatter.page_format_text(m_target_poi.get_full_text(), paint,
				line_widths,  max_lines, 0.5f, target_text_size, target_text_size, false);
	}


	/**
	 * Skips the POI whose page id was prepared last. Otherwise it resets to page 0, formats the
	 * text, and builds the article address and its QR code bitmap.
	 */
	@Override
	protected void prepare(POI p) {
		if(last_page_id == p.page_id()) {
			return;
		}
		set_page_offset(0);
		last_page_id = p.page_id();

		m_target_poi = p;
		not_fully_loaded = true;

		prepare_text();

		// The address feeds the intro page's link line and is encoded into the QR code.
		m_target_page_id = "" + m_target_poi.full_data().page_id_in_source_dump;
		m_target_address = m_target_poi.full_data().source_dump_2letters+ ".wikipedia.org" + "?curid=" + m_target_page_id;

		qr = Misc.QR.encodeAsBitmap(m_target_address, 33, Color.WHITE, Color.BLACK);
	}

	private String m_target_page_id = "";
	String m_target_address = "";
	POI m_target_poi = null;
	Res res;
	public Bitmap qr = null;
	/**
	 * Set by prepare; cleared once prepare_text has formatted the full text.
	 */
	boolean not_fully_loaded = true;
}
