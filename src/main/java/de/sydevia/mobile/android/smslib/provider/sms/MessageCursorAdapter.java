package de.sydevia.mobile.android.smslib.provider.sms;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.widget.CursorAdapter;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.resources2.StringResources;

import app.sms.ui.SmsApplication;

import mms.lib.core.model.AudioPart;
import mms.lib.core.model.ImagePart;
import mms.lib.core.model.MmsMessage;
import mms.lib.core.model.MmsSlide;
import mms.lib.core.model.VideoPart;

import mms.lib.core.util.AsyncLoader;
import mms.lib.core.util.NetworkStatus;
import mms.lib.core.util.ResultCallback;

import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MmsSlideView;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is an adapter which binds the db cursor to the list view.
 */
abstract public class MessageCursorAdapter extends CursorAdapter {

	/**
	 * Pixel width available for message content. It is set only in the constructors, so a later
	 * configuration change does not update it.
	 */
	private int contentWidth = 0;

	/**
	 * The context the adapter was created with; the row listeners start activities with it.
	 */
	final Context context;
	
	
	/**
	 * Constructor
	 * @param context
	 * @param c cursor with all entries of the database table
	 */
	public MessageCursorAdapter(Context context, Cursor c) {
        // FLAG_AUTO_REQUERY makes the adapter requery the cursor itself whenever its content
        // changes.
        super(context, c, FLAG_AUTO_REQUERY);
        this.context = context;
        
        // load values for optimal image width
		updateContentWidth(context);
	}

	/**
	 * @param context
	 * @param c
	 * @param flags
	 */
	public MessageCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.context = context;

        // load values for optimal image width
		updateContentWidth(context);
 	}

	/**
	 * Computes the content width: the screen width minus a margin of about 100 dp.
	 * @param context
	 */
	private void updateContentWidth(Context context) {
		// load values for optimal image width
		DisplayMetrics displaymetrics = context.getResources().getDisplayMetrics();
		contentWidth = displaymetrics.widthPixels;
		// The 100 dp margin uses the physical horizontal dpi (xdpi), not the logical density.
		// Example: widthPixels 1080 and xdpi 480 give padding round(100 * 3) = 300, so
		// contentWidth is 780.
		int padding = Math.round(100 * (displaymetrics.xdpi / 160.0F));
		contentWidth -= padding;
	}
	
	/**
	 * This method formats and returns the message body as SpannableStringBuilder.
	 * The subject is put in front of the body, and matches of the pattern are shown in bold.
	 */
	private CharSequence buildBody(MmsMessage message, String body, String subject, Pattern pattern, String contentType) {

		// Order matters: subject first, then body. Bold spans are applied last so they can cover
		// both.
		SpannableStringBuilder buf = new SpannableStringBuilder();

		boolean hasSubject = !TextUtils.isEmpty(subject);
		if (hasSubject) {
			buf.append(mContext.getResources().getString(StringResources.inline_subject, subject));
		}

		if (!TextUtils.isEmpty(body)) {
			// Converts html to spannable if ContentType is "text/html".
			if (contentType != null && "text/html".equals(contentType)) {
				// HTML bodies always start on a new line, so the text begins with a newline when
				// there is no subject.
				buf.append("\n");
				buf.append(Html.fromHtml(body));
			} else {
				// Plain bodies are joined to the subject with " - " only when a subject was added.
				// Otherwise the body stands alone.
				if (hasSubject) {
					buf.append(" - ");
				}
				buf.append(body);
			}
		}

		if (pattern != null) {
			// Matching runs on the finished text, so match offsets index straight into buf and may
			// fall in the subject as well as the body.
			Matcher match = pattern.matcher(buf.toString());
			while (match.find()) {
				buf.setSpan(new StyleSpan(Typeface.BOLD), match.start(), match.end(), 0);
			}
		}

		return buf;
	}

	/**
	 * This inner class is used to hold the references to the view elements
	 * of the list view to avoid an expensive {@code findViewById()} call each
	 * time a view is displayed.
	 */
	class ViewHolder {
		public Button playButton;
		public LinearLayout mediaLayout;
		public TextView bodyView;
		public TextView infoView;
		public long timestamp;
		public View divider;
		public MessageStateIcon stateIcon;
		public MmsSlideViewList slideList;
		public CheckBox checkBox;
	}

	/**
	 * Four row types, matching the 0 to 3 range returned by getMessageType.
	 */
	@Override
	public int getViewTypeCount() {
		return 4;
	}
	
	
	/**
	 * Base for asynchronous attachment results. It keeps the message id the load was started for.
	 */
	static abstract class AttachmentCallback implements ResultCallback<AsyncLoader.Result> {
		final long id;
		
		AttachmentCallback(long id) {
			this.id = id;
		}
	}
	
	/**
	 * Adds the slide position to the message id, for loads started per slide.
	 */
	static abstract class IndexedAttachmentAction extends AttachmentCallback {
		final int index;

		IndexedAttachmentAction(long id, int index) {
			super(id);
			this.index = index;
		}
	}
	
	/**
	 * Opens the audio part in an external player.
	 * @param audioPart MMS Audio part
	 */
	void playAudio(AudioPart audioPart) {
		// Any failure to start a player, such as no app handling the MIME type, shows a toast
		// instead of propagating.
		try {
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(audioPart.getUri(), "audio/*");
			// Lets the receiving player read the part's content URI.
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(mContext, StringResources.error_play_mms, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the video part in an external player.
	 * @param videoPart MMS Video part
	 */
	protected void playVideo(VideoPart videoPart) {
		try {
			Intent i = new Intent();
			i.setAction(android.content.Intent.ACTION_VIEW);
			i.setDataAndType(videoPart.getUri(), "video/*");
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(mContext, StringResources.error_play_mms, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Shows only the subject of the message and sets up the download views
	 * depending on the message type.
	 * 
	 * @param holder
	 * @param message
	 */
	protected void bindMessage(ViewHolder holder, MmsMessage message) {
		holder.timestamp = message.getId();

		// Only the subject is shown here, so the first slide's button and image are hidden.
		holder.slideList.getFirstSlideView().getButton().setVisibility(View.GONE);
		holder.slideList.getFirstSlideView().getImage().setVisibility(View.GONE);

		// get the contentType and subject
		String contentType = message.contentType;
		String subject = message.subject;
		
		// format and set the message body
		CharSequence body = buildBody(message, null, subject, message.pattern, contentType);
		holder.bodyView.setText(body);
		
		// check the messageType and set visibility of the download views
		switch (message.getMessageType()) {
			// Types 0 and 128 show the progress state only while the network is connected and
			// mobile data is not suspended. Otherwise the download button is set up.
			case 0:
			case 128:
				boolean networkConnected = NetworkStatus.getInstance().isConnected();
				boolean dataSuspended = SmsApplication.getInstance().getTelephonyManager().getDataState() == TelephonyManager.DATA_SUSPENDED;
				if (networkConnected && !dataSuspended) {
					showDownloading(holder);
				} else {
					showDownloadButton(holder, message);
				}
				break;

			// 129 and 136 show the progress state regardless of connectivity.
			case 129:
			case 136:
				showDownloading(holder);
				break;
				
			default:
				showDownloadButton(holder, message);
				break;
		}
	}

	private void showDownloading(ViewHolder holder) {
		holder.mediaLayout.setVisibility(View.VISIBLE);
		holder.playButton.setVisibility(View.GONE);
	}
	
	private void showDownloadButton(ViewHolder holder, MmsMessage message) {
		holder.mediaLayout.setVisibility(View.VISIBLE);
		holder.playButton.setVisibility(View.VISIBLE);
		holder.playButton.setOnClickListener(new DownloadClickListener(MessageCursorAdapter.this, holder, message));
	}
	
	/**
	 * Binds the body text of a message and, for multipart messages, its slides.
	 * @param holder
	 * @param message
	 * @param limitAttachments
	 */
	protected void bindMessageBody(ViewHolder holder, MmsMessage message, boolean limitAttachments) {
		holder.timestamp = message.getId();
		
		// Unlike bindMessage, this tolerates a holder without a play button or media layout.
		if (holder.playButton != null) {
			holder.playButton.setVisibility(View.GONE);
		}

		if (holder.mediaLayout != null) {
			holder.mediaLayout.setVisibility(View.GONE);
		}

		// Hide carriage returns in the body text
		holder.bodyView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

		// Text counts as present when the message has its own text or its slides are already
		// loaded.
		boolean showText = message.hasText() || message.loadedSlides != null;

		// use the cached text if it has been built before
		CharSequence bodyTextToShow = message.getText();
		// The formatted text is cached on the message, so buildBody runs once per message object
		// rather than on every rebind.
		if (bodyTextToShow == null) {
			bodyTextToShow = buildBody(message, message.body, message.subject, message.pattern, message.contentType);
			message.setText(bodyTextToShow);
		}

		// With limitAttachments and no text, the body view is not written at all.
		if (!limitAttachments || showText) {
			holder.bodyView.setText(bodyTextToShow);
		}

		if (message.isMultipart()) {
			// When not limited, the first image is made visible but cleared, so a recycled row
			// does not show an earlier bitmap.
			if (message.type != 0) {
				if (!limitAttachments) {
					// we show only the first one at the beginning
					holder.slideList.getFirstSlideView().getImage().setVisibility(View.VISIBLE);
					holder.slideList.getFirstSlideView().getButton().setVisibility(View.GONE);
					holder.slideList.getFirstSlideView().getImage().setImageBitmap(null);
				}
			} else {
				holder.slideList.getFirstSlideView().getImage().setVisibility(View.GONE);
				holder.slideList.getFirstSlideView().getButton().setVisibility(View.GONE);
			}

			// The first bind starts an asynchronous load with a TextTagListener. Later binds use
			// message.loadedSlides directly.
			if (message.loadedSlides == null) {
				message.loadSlides(new TextTagListener(MessageCursorAdapter.this, message, holder));
			} else {
				bindMmsSlides(holder, message);
			}
		}
	}

	/**
	 * Binds the loaded slides of a message to the slide views, depending on the message type.
	 * 
	 * @param holder
	 * @param message
	 */
	private void bindMmsSlides(ViewHolder holder, MmsMessage message) {

		// Types 1 to 3 reduce the list to the first slide view. Type 4 fills one slide view per
		// slide.
		switch (message.type) {
			case 1: // image
				holder.slideList.removeExtraSlides();
				holder.slideList.getFirstSlideView().getButton().setVisibility(View.GONE);
				holder.slideList.getFirstSlideView().getImage().setVisibility(View.VISIBLE);
				// The holder records the id of the message it shows. The image callback is created
				// with the same id.
				holder.timestamp = message.getId();
				message.getImage().load(new ImageCallback(MessageCursorAdapter.this, message.getId(), message, holder));
				bindImageClick(holder.slideList.getFirstSlideView().getImage(), message.getImage());
				break;
	
			case 2: // video
				// remove all other views
				holder.slideList.removeExtraSlides();
				bindVideoButton(holder.slideList.getFirstSlideView().getButton(), message.getVideo());
				holder.slideList.getFirstSlideView().getButton().setVisibility(View.VISIBLE);
				holder.slideList.getFirstSlideView().getImage().setVisibility(View.GONE);
				break;
	
			case 3: // audio
				// remove all other views
				holder.slideList.removeExtraSlides();
				bindAudioButton(holder.slideList.getFirstSlideView().getButton(), message.getAudio());
				holder.slideList.getFirstSlideView().getButton().setVisibility(View.VISIBLE);
				holder.slideList.getFirstSlideView().getImage().setVisibility(View.GONE);
				break;
				
			case 4: // multi slides with text
				int count = message.getSlides().size();
				long id = message.getId();
				holder.slideList.removeExtraSlides();
				// Each slide gets text, an image and one button. Audio takes precedence over video
				// when a slide has both, and the button is hidden when it has neither.
				for (int position = 0; position < count; position++) {
					MmsSlideView slideView = holder.slideList.getSlideView(position);
					MmsSlide slide = message.getSlides().get(position);
					if (slide.hasText()) {
						slideView.showText(slide.getTextPart().getText());
					} else {
						slideView.hideText();
					}
					if (slide.hasImage()) {
						ImagePart imagePart = slide.getImagePart();
						// The callback gets both the message id and the slide position, tying each
						// result to one slide.
						imagePart.load(new SizedImageCallback(MessageCursorAdapter.this, id, position, message, holder));
						bindImageClick(slideView.getImage(), slide.getImagePart());
					} else {
						slideView.hideImage();
					}
					if (slide.hasAudio()) {
						slideView.getButton().setVisibility(View.VISIBLE);
						bindAudioButton(slideView.getButton(), slide.getAudio());
					} else if (slide.hasVideo()) {
						slideView.getButton().setVisibility(View.VISIBLE);
						bindVideoButton(slideView.getButton(), slide.getVideo());
					} else {
						slideView.getButton().setVisibility(View.GONE);	
					}
				}
				break;
	
			default:
			// remove all other views
			holder.slideList.removeExtraSlides();
			holder.slideList.getFirstSlideView().getButton().setVisibility(View.GONE);
			holder.slideList.getFirstSlideView().getImage().setVisibility(View.GONE);
		}
	}

	/**
	 * Bind an image to the message
	 * 
	 * create onClick-Listener to open this image in the external image viewer + install this listener on the image view
	 * @param image
	 * @param imagePart MMS Image Part Object
	 */
	private void bindImageClick(ImageView image, ImagePart imagePart) {
		// The part is stored on the view as its tag instead of being captured by the listener.
		image.setTag(imagePart);
		image.setOnClickListener(new OpenImageClickListener(MessageCursorAdapter.this));
	}

	/**
	 * Bind the audio button with the message 
	 * 
	 * @param button
	 * @param audioPart MMS Audio Part Object
	 */
	private void bindAudioButton(Button button, AudioPart audioPart) {
		button.setText(StringResources.play_media_audio);
		// As with images, the part travels as the button's tag.
		button.setTag(audioPart);
		button.setOnClickListener(new PlayMediaClickListener(MessageCursorAdapter.this));
	}

	/**
	 * Bind the video button with the message
	 * 
	 * @param button
	 * @param videoPart MMS Video Part Object
	 */
	private void bindVideoButton(Button button, VideoPart videoPart) {
		button.setText(StringResources.play_media_video);
		button.setTag(videoPart);
		button.setOnClickListener(new ItemClickListener(MessageCursorAdapter.this));
	}
	
    /**
     * Get the message type from the cursor.
     * @param cursor The current cursor from the getView() method
     * @return 0 or 1 for an SMS depending on its "type" column, 2 or 3 for an MMS depending on its "m_type" column
     */
    protected int getMessageType(Cursor cursor) {
		// Cursors without a transport_type column are treated as SMS only.
		List<String> headers = Arrays.asList(cursor.getColumnNames());
	
		if (headers.contains("transport_type")) {
	       	if ("mms".equals(cursor.getString(cursor.getColumnIndex("transport_type")))) {
	            // MMS rows: m_type 130 or higher maps to 2, lower values map to 3.
	            if (cursor.getLong(cursor.getColumnIndex("m_type")) >= 130L) {
	                return 2;
	            } else {
	                return 3;
	            }
	        } else {
	            // SMS rows: type "1" maps to 1, and any other value maps to 0.
	            if (cursor.getString(cursor.getColumnIndex("type")).equals("1")) {
	                return 1;
	            } else {
	                return 0;
	            }
	        }
		} else {
            if (cursor.getString(cursor.getColumnIndex("type")).equals("1")) {
                return 1;
            } else {
                return 0;
            }
		}
    }
}
