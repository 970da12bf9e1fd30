/*
 * Binds SMS and MMS rows from a cursor into list item views for subclasses. getItemViewType sorts
 * each row into one of four view types from its columns. bindCommonMessage then fills a ViewHolder
 * with the formatted text and, for MMS, either binds the media at once or registers a callback
 * that rebinds once the message's PDU loads. Rows for messages not yet downloaded go through
 * bindNotifInd, which shows a download button or a progress indicator. Asynchronous thumbnail
 * callbacks carry the message id they were started for and only touch the holder if its itemId
 * still matches, because list rows are recycled.
 */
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

import com.android.mms.model.AudioModel;
import com.android.mms.model.ImageModel;
import com.android.mms.model.MessageItem;
import com.android.mms.model.SlideModel;
import com.android.mms.model.VideoModel;
import com.android.mms.transaction.TransactionService;
import com.android.mms.util.DownloadManager;
import com.android.mms.util.ItemLoadedCallback;
import com.android.mms.util.ThumbnailManager;

import de.sydevia.mobile.android.smslib.R;
import de.sydevia.mobile.android.smslib.app.SmsLibApplication;
import de.sydevia.mobile.android.smslib.view.MessageStateIcon;
import de.sydevia.mobile.android.smslib.view.MmsSlideView;
import de.sydevia.mobile.android.smslib.view.MmsSlideViewList;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Abstract: newView and bindView from CursorAdapter are left to subclasses, which build the
 * ViewHolder and call the bind helpers below.
 */
public abstract class MmsAdapter extends CursorAdapter
{

	/**
	 * View type ids returned by getItemViewType; the list recycles views per type, so every value
	 * must stay within 0 to VIEW_TYPE_COUNT - 1.
	 */
	protected static final int VIEW_TYPE_SENT = 0, VIEW_TYPE_RECEIVED = 1, VIEW_TYPE_MMS_RECEIVED = 2, VIEW_TYPE_MMS_SENT = 3;
	private static final int VIEW_TYPE_COUNT = 4;
	private static final String TAG = "MmsAdapter";
	/**
	 * Screen width minus a margin, in pixels, computed once by initDisplSize in the constructor.
	 */
	private int maxImageWidth = 0;

	public MmsAdapter(final Context context, final Cursor c)
	{
		// FLAG_AUTO_REQUERY makes the adapter requery its cursor when the underlying content
		// changes.
		this(context, c, FLAG_AUTO_REQUERY);
	}

	/**
	 * Konstruktor
	 *
	 * @param context
	 * @param c
	 * @param flags Use FLAG_AUTO_REQUERY or derivates
	 */
	public MmsAdapter(final Context context, final Cursor c, final int flags)
	{
		super(context, c, flags);
		// Runs once per adapter, so a later change in screen width is not picked up by this
		// instance.
		initDisplSize(context);
	}

	@Override
	public int getViewTypeCount()
	{
		return VIEW_TYPE_COUNT;
	}

	/**
	 * Lädt die Fenstergröße in ein Attribut
	 *
	 * @param context Kontext, aus welchem die Fenstergröße ausgelesen wird
	 */
	private void initDisplSize(Context context)
	{
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		maxImageWidth = displayMetrics.widthPixels;

		// make the max image width smaller than full screen
		int dpOffset = 100;
		final int offset;
		// Convert the dp offset to pixels.
		offset = Math.round(dpOffset * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));

		maxImageWidth -= offset;
	}

	protected int getItemViewType(final Cursor cursor)
	{
		// rid is -1 when the column is absent; it is only read after the contains check below has
		// confirmed the column exists.
		final int rid = cursor.getColumnIndex("transport_type");
		final List columns = Arrays.asList(cursor.getColumnNames());
		// Cursors without a transport_type column are classified by the type column alone: "1"
		// means received, any other value means sent.
		if (!columns.contains("transport_type"))
		{
			// Requires a non-null type value, because equals is called on the string read here.
			if (cursor.getString(cursor.getColumnIndex("type")).equals("1"))
			{
				return VIEW_TYPE_RECEIVED;
			}
			return VIEW_TYPE_SENT;
		}
		final String mmsType = cursor.getString(rid);
		// For MMS rows m_type decides direction: 130 and above counts as received, lower values as
		// sent, e.g. 128 gives VIEW_TYPE_MMS_SENT.
		if ("mms".equals(mmsType))
		{
			final long typeCode = cursor.getLong(cursor.getColumnIndex("m_type"));
			if (typeCode >= 130)
			{
				return VIEW_TYPE_MMS_RECEIVED;
			}
			return VIEW_TYPE_MMS_SENT;
		}

		if (cursor.getString(cursor.getColumnIndex("type")).equals("1"))
		{
			return VIEW_TYPE_RECEIVED;
		}
		return VIEW_TYPE_SENT;
	}

	/**
	 * sameItem is true only when the PDU callback rebinds the same message, so an image already
	 * shown is kept and the text is set only once content is available.
	 */
	protected void bindCommonMessage(final ViewHolder holder, final MessageItem mMessageItem, final boolean sameItem)
	{
		CharSequence formattedMessage;
		// Set first so the PDU and thumbnail callbacks started below can tell whether this holder
		// still shows this message.
		holder.itemId = mMessageItem.getMessageId();

		if (holder.downloadButton != null)
		{
			holder.downloadButton.setVisibility(View.GONE);
		}
		if (holder.downloadIndicator != null)
		{
			holder.downloadIndicator.setVisibility(View.GONE);
		}

		// Hides carriage return characters in the displayed text.
		holder.messageView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

		// An SMS needs no PDU; an MMS counts as loaded once its slideshow is set.
		boolean loadedPdu = mMessageItem.isSms() || mMessageItem.mSlideshow != null;
		// The formatted text is cached on the item, so rebinding a recycled row does not rebuild
		// the spans.
		formattedMessage = mMessageItem.getCachedFormattedMessage();
		if (formattedMessage == null)
		{
			formattedMessage = formatMessage(mMessageItem, mMessageItem.mBody,
					mMessageItem.mSubject, mMessageItem.mHighlight, mMessageItem.mTextContentType);
			mMessageItem.setCachedFormattedMessage(formattedMessage);
		}

		// On a first bind the text is always set; on a rebind it is only set when the PDU content
		// is present.
		if (!sameItem || loadedPdu)
		{
			holder.messageView.setText(formattedMessage);
		}

		if (mMessageItem.isMms())
		{
			// With an attachment, a first bind shows the first slide's image empty and hides its
			// button, so a recycled row shows no stale bitmap before the media is bound.
			if (mMessageItem.mAttachmentType != 0)
			{
				if (!sameItem)
				{
					holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.VISIBLE);
					holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.GONE);
					holder.slideViewList.getFirstSlideView().getImage().setImageBitmap(null);
				}
			}
			else
			{
				holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.GONE);
				holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.GONE);
			}
			// While the slideshow is null the PDU is still loading; the callback rebinds with
			// sameItem true only if the holder still shows the same message id.
			if (mMessageItem.mSlideshow == null)
			{
				// Rebind once the PDU has been loaded
				mMessageItem.setOnPduLoaded(new MessageItem.PduLoadedCallback()
				{
					public void onPduLoaded(final MessageItem messageItem)
					{
						if ((messageItem != null) && (mMessageItem != null)
								&& (messageItem.getMessageId() == holder.itemId))
						{
							// Clearing the cache makes formatMessage run again with the loaded
							// content.
							mMessageItem.setCachedFormattedMessage(null);
							bindCommonMessage(holder, mMessageItem, true);
						}
					}
				});
			}
			else
			{
				bindMediaContent(holder, mMessageItem);
			}
		}
	}

	/**
	 * Spielt die Audiodatei von einem Audiomodel ab
	 */
	private void playAudio(AudioModel audio)
	{
		try
		{
			// Hands the URI to an activity handling audio via ACTION_VIEW with read permission
			// granted; any failure, such as no matching activity, shows the error toast.
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(audio.getUri(), "audio/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(mContext, R.string.error_play_mms, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Spielt die Videodatei eines Videimodels ab
	 */
	protected void playVideo(VideoModel video)
	{
		try
		{
			final Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.setDataAndType(video.getUri(), "video/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			mContext.startActivity(intent);
		}
		catch (Exception e)
		{
			Toast.makeText(mContext, R.string.error_play_mms, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Attachment type 1 shows an image, 2 a video button, 3 an audio button, 4 a slideshow, and
	 * any other value hides the media; each branch first reduces the slide list to one view so a
	 * recycled holder drops earlier slides.
	 */
	private void bindMediaContent(final ViewHolder holder, final MessageItem msgItem)
	{
		switch (msgItem.mAttachmentType)
		{
			case 1:
			{
				// image
				holder.slideViewList.reduceSlideViewsToOne();
				holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.GONE);
				holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.VISIBLE);

				// Reset here because the thumbnail callback below compares against it.
				holder.itemId = msgItem.getMessageId();

				final ImageModel imageModel = msgItem.getImageModel();
				// Loading is asynchronous; the bitmap is set only if the holder still shows this
				// message and a bitmap arrived, otherwise the image stays as it was.
				imageModel.loadThumbnailBitmap(new ItemThumbLoadCallback(msgItem.getMessageId())
				{
					@Override
					public void onItemLoaded(ThumbnailManager.ImageLoaded result, Throwable exception)
					{
						if(itemID == holder.itemId)
							if(result != null)
								if(result.mBitmap != null)
									holder.slideViewList.getFirstSlideView().getImage().setImageBitmap(result.mBitmap);
					}
				});
				// The click listener is set at once, so a tap opens the full image even before the
				// thumbnail arrives.
				imageSetClickListener(holder.slideViewList.getFirstSlideView().getImage(), imageModel);
				break;
			}
			case 2:
			{
				// video
				holder.slideViewList.reduceSlideViewsToOne();
				// Video and audio show only the play button; the first slide's image is hidden.
				videoSetClickListener(holder.slideViewList.getFirstSlideView().getButton(), msgItem.getVideoModel());
				holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.VISIBLE);
				holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.GONE);
				break;
			}
			case 3:
			{
				// audio
				holder.slideViewList.reduceSlideViewsToOne();
				audioSetClickListener(holder.slideViewList.getFirstSlideView().getButton(), msgItem.getAudioModel());
				holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.VISIBLE);
				holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.GONE);
				break;
			}
			case 4:
			{
				// slideshow
				final int slideCount = msgItem.getSlideshow().size();
				final long itemID = msgItem.getMessageId();
				// Starts from one slide view; getOrAddSlideView then supplies a view for each
				// slide index below slideCount.
				holder.slideViewList.reduceSlideViewsToOne();
				for(int i = 0; i < slideCount; ++i)
				{
					final MmsSlideView slideView = holder.slideViewList.getOrAddSlideView(i);
					final SlideModel slideModel = msgItem.getSlideshow().get(i);

					if(slideModel.hasText())
						slideView.showText(slideModel.getText().getText());
					else
						slideView.hideText();

					if(slideModel.hasImage())
					{
						// The slide index travels in the callback so the bitmap lands on the right
						// slide view, while itemID guards against a recycled holder.
						slideModel.getImage().loadThumbnailBitmap(new SlideItemThumbLoadCallback(itemID, i)
						{
							@Override
							public void onItemLoaded(ThumbnailManager.ImageLoaded result, Throwable exception)
							{
								if(itemID == holder.itemId)
									if(result != null)
										if(result.mBitmap != null)
											holder.slideViewList.getSlideView(slideIndex).showImage(result.mBitmap);
							}
						});
						imageSetClickListener(slideView.getImage(), slideModel.getImage());
					}
					else
						slideView.hideImage();

					// When a slide has both audio and video, audio wins; the single button serves
					// whichever is chosen.
					if(slideModel.hasAudio())
					{
						slideView.getButton().setVisibility(View.VISIBLE);
						audioSetClickListener(slideView.getButton(), slideModel.getAudio());
					}
					else if(slideModel.hasVideo())
					{
						slideView.getButton().setVisibility(View.VISIBLE);
						videoSetClickListener(slideView.getButton(), slideModel.getVideo());
					}
					else
						slideView.getButton().setVisibility(View.GONE);
				}

				break;
			}
			default:
			{
				holder.slideViewList.reduceSlideViewsToOne();
				holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.GONE);
				holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.GONE);
				break;
			}
		}
	}

	private void imageSetClickListener(final ImageView image, final ImageModel model)
	{
		// The model is kept in the view tag and read back in onClick.
		image.setTag(model);
		image.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				try
				{
					// If the tag holds no ImageModel the cast throws and the catch shows the error
					// toast.
					final ImageModel model = (ImageModel) v.getTag();
					final Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(model.getUri(), "image/*");
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					mContext.startActivity(intent);
				}
				catch (Exception e)
				{
					Toast.makeText(mContext, R.string.error_play_mms, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void audioSetClickListener(final Button button, final AudioModel audio)
	{
		// Label and tag are set on each bind because the same button can serve audio on one bind
		// and video on another.
		button.setText(R.string.play_media_audio);
		button.setTag(audio);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				try
				{
					Object audio = v.getTag();
					// The instanceof check skips playback when the tag holds no audio model.
					if(audio instanceof AudioModel)
						playAudio((AudioModel)audio);
				}
				catch (Exception e)
				{
					Toast.makeText(mContext, R.string.error_play_mms, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void videoSetClickListener(final Button button, final VideoModel video)
	{
		button.setText(R.string.play_media_video);
		button.setTag(video);
		button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(final View v)
			{
				try
				{
					Object video = v.getTag();
					if(video instanceof VideoModel)
						playVideo((VideoModel)video);
				}
				catch (Exception e)
				{
					Toast.makeText(mContext, R.string.error_play_mms, Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	/**
	 * Adds the slide index so a slideshow thumbnail callback knows which slide view to fill.
	 */
	private static abstract class SlideItemThumbLoadCallback extends ItemThumbLoadCallback
	{
		final int slideIndex;

		SlideItemThumbLoadCallback(final long itemId, final int slideIndex)
		{
			super(itemId);
			this.slideIndex = slideIndex;
		}
	}

	/**
	 * Holds the message id a thumbnail load was started for; callbacks compare it with the
	 * holder's current itemId.
	 */
	private static abstract class ItemThumbLoadCallback implements ItemLoadedCallback<ThumbnailManager.ImageLoaded>
	{
		final long itemID;

		ItemThumbLoadCallback(final long itemId)
		{
			this.itemID = itemId;
		}
	}

	/**
	 * Requires downloadButton and downloadIndicator to be set in the holder, since unlike
	 * bindCommonMessage this method does not check them for null.
	 */
	protected void bindNotifInd(final ViewHolder holder, final MessageItem mMessageItem)
	{
		holder.itemId = mMessageItem.getMessageId();
		holder.slideViewList.getFirstSlideView().getButton().setVisibility(View.GONE);
		holder.slideViewList.getFirstSlideView().getImage().setVisibility(View.GONE);
		// Body is passed as null so only the subject line is formatted.
		holder.messageView.setText(formatMessage(mMessageItem, null, mMessageItem.mSubject,
						mMessageItem.mHighlight, mMessageItem.mTextContentType));

		// Status 0 or 128 shows the indicator when auto download is on and data is not suspended,
		// and otherwise falls through to the button; 129 and 136 always show the indicator; any
		// other value shows the button.
		switch (mMessageItem.getMmsDownloadStatus())
		{
			case 0:
			case 128:
			{
				// Check the local auto-download setting.
				final DownloadManager downloadManager = DownloadManager.getInstance();
				final boolean autoDownload = downloadManager.isAuto();

				final TelephonyManager telephonyManager = SmsLibApplication.getInstance().getTelephonyManager();
				// With data suspended, the row falls through to the download button even when auto
				// download is on.
				final boolean isDataSuspended = (telephonyManager.getDataState() == TelephonyManager.DATA_SUSPENDED);

				// The download starts automatically, so show it as running.
				if (autoDownload && !isDataSuspended)
				{
					holder.downloadIndicator.setVisibility(View.VISIBLE);
					holder.downloadButton.setVisibility(View.GONE);
					break;
				}
				// Fall-through.
			}
			default:
			{
				// Offer to download the message.
				holder.downloadButton.setVisibility(View.VISIBLE);
				holder.downloadIndicator.setVisibility(View.GONE);
				holder.downloadButton.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(final View v)
					{
						// Switches to the indicator at once, starts TransactionService with the
						// message URI and type 1, then marks the message with state 136, which the
						// case below shows as in progress.
						holder.downloadIndicator.setVisibility(View.VISIBLE);
						holder.downloadButton.setVisibility(View.GONE);
						final Intent intent = new Intent(mContext, TransactionService.class);
						intent.putExtra("uri", mMessageItem.mMessageUri.toString());
						intent.putExtra("type", 1);
						mContext.startService(intent);
						DownloadManager.getInstance().markState(mMessageItem.mMessageUri, 136);
					}
				});
				break;
			}
			case 129:
			case 136:
			{
				holder.downloadIndicator.setVisibility(View.VISIBLE);
				holder.downloadButton.setVisibility(View.GONE);
				break;
			}
		}
	}

	/**
	 * Subject comes from the inline_subject string; an HTML body follows on a new line, while a
	 * plain body is joined with " - " if there is a subject, e.g. subject S and body B give
	 * inline_subject(S) + " - B".
	 */
	private CharSequence formatMessage(final MessageItem msgItem, final String body,
			final String subject, final Pattern highlight, final String contentType)
	{
		final SpannableStringBuilder buf = new SpannableStringBuilder();

		final boolean hasSubject = !TextUtils.isEmpty(subject);
		if (hasSubject)
		{
			buf.append(mContext.getResources().getString(R.string.inline_subject, subject));
		}

		if (!TextUtils.isEmpty(body))
		{
			// Converts html to spannable if ContentType is "text/html".
			if (contentType != null && "text/html".equals(contentType))
			{
				buf.append("\n");
				buf.append(Html.fromHtml(body));
			}
			else
			{
				if (hasSubject)
				{
					buf.append(" - ");
				}
				buf.append(body);
			}
		}

		// Every match of highlight is made bold; toString keeps the same characters, so match
		// offsets line up with the spans in buf.
		if (highlight != null)
		{
			final String temp = buf.toString();
			final Matcher m = highlight.matcher(temp);
			while (m.find())
			{
				buf.setSpan(new StyleSpan(Typeface.BOLD), m.start(), m.end(), 0);
			}
		}

		return buf;
	}

	/**
	 * itemId is the message currently bound, the value every asynchronous callback checks before
	 * it touches the views.
	 */
	class ViewHolder
	{
		public View messageContainer;
		public TextView messageView;
		public LinearLayout downloadIndicator;
		public Button downloadButton;
		public long itemId;
		public MmsSlideViewList slideViewList;
		public TextView dateView;
		public MessageStateIcon iconState;
		public CheckBox checkBox;
	}

}
