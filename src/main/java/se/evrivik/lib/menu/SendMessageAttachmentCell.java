/*
 * Attachment slot for a message form: with no image URI it shows the add control, and with one it
 * shows the delete control and a rounded thumbnail of the image. setAttachment and onFinishInflate
 * go through refreshState, which toggles the controls and calls updateImage. updateImage starts a
 * BitmapLoadTask if none exists, and builds the thumbnail once the task is done and the image view
 * has a size. The loader's callback and layout changes call updateImage again, so the thumbnail
 * appears only after both loading and layout have happened.
 */
package se.evrivik.lib.menu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class SendMessageAttachmentCell extends RelativeLayout
    {


        private ImageView       imageView;

        private View            addView;

        private View            deleteView;

        /**
         * Its presence alone decides hasImage; the image view is cleared whenever it is null.
         */
        private Uri             imageUri;

        /**
         * Set by startLoading or handed in through setAttachment; updateImage reads its result
         * only when it is done and not cancelled.
         */
        private BitmapLoadTask imageLoader;

        public SendMessageAttachmentCell(Context context, AttributeSet attrs)
            {
            this(context, attrs, 0);
            }

        public static Bitmap createRoundedThumbnail(final Bitmap bitmap, final int targetWidth, final int targetHeight, final float radius)
            {
            final double              bitmapAspect =  bitmap.getWidth() / (double) bitmap.getHeight();
            final double              targetAspect = targetWidth / (double) targetHeight;
            final int                 width;
            final int                 height;
            final Rect                srcRect;
            final Rect                dstRect;
            final RectF               dstRectF;

            // A target wider than the image fixes the height: a 200×400 bitmap into 100×100
            // becomes round(100 × 0.5) = 50 by 100. Otherwise the width is fixed, so 400×200 into
            // 100×100 becomes 100 by 50; the image is never cropped.
            if (targetAspect > bitmapAspect)
                {
                width  = (int) Math.round(targetHeight * bitmapAspect);
                height = targetHeight;
                }
            else
                {
                width  = targetWidth;
                height = (int) Math.round(targetWidth / bitmapAspect);
                }

            final Bitmap          burr = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas          canvas = new Canvas(burr);
            final Paint           paint = new Paint();

            srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            dstRect = new Rect(0, 0, width, height);
            dstRectF= new RectF(dstRect);
            paint.setAntiAlias(true);
            paint.setColor(0xff424242);

            // The rounded rectangle is an opaque mask; SRC_IN then draws the bitmap only where the
            // mask is, keeping the mask's alpha, so the mask's own colour does not show.
            canvas.drawRoundRect(dstRectF, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            return burr;
            }

        private void updateImage()
            {
            Bitmap bitmap = null;

            // Without a URI the bitmap stays null, clearing any earlier thumbnail.
            if (hasImage())
                {
                // The first call only starts loading; the image stays empty until the loader's
                // callback comes back here.
                if (imageLoader == null) startLoading();
                else
                    {
                    if (!imageLoader.isCancelled() && imageLoader.isDone())
                        {
                        bitmap = imageLoader.getResult();
                        final int margin = getResources().getDimensionPixelOffset(DimenIds.attachmentImageInset);
                        // Subtracting the inset keeps the image's corners concentric with the
                        // cell's corner radius, floored at 0: radius 12 with inset 4 gives 8, and
                        // inset 16 gives 0.
                        final float outerRadius = Math.max(getResources().getDimension(DimenIds.attachmentCornerRadius) - margin, 0.0f);

                        // The thumbnail must fit inside the image view less the inset on both
                        // sides.
                        final int width  = imageView.getWidth()  - 2 * margin;
                        final int height = imageView.getHeight() - 2 * margin;

                        // Before layout nothing is shown; onLayout builds the thumbnail once sized.
                        bitmap = (bitmap != null && width > 0 && height > 0) ? createRoundedThumbnail(bitmap, width, height, outerRadius) : null;
                        }
                    }
                }

            imageView.setImageBitmap(bitmap);
            }

        private void refreshState()
            {

                updateImage();

                // The delete and add controls are mutually exclusive, both keyed on whether a URI
                // is set.
                deleteView.setVisibility(hasImage() ? VISIBLE : GONE);
                addView.setVisibility(hasImage() ? GONE : VISIBLE);

            }

        /**
         * Loads at the cell's minimum size, attachmentWidth by attachmentHeight pixels, not the
         * image view's current size.
         */
        void startLoading()
            {
            final int width  = getContext().getResources().getDimensionPixelSize(DimenIds.attachmentWidth);
            final int height = getContext().getResources().getDimensionPixelSize(DimenIds.attachmentHeight);

            imageLoader = new BitmapLoadTask(getContext(), getImageUri(), width, height, false);
            imageLoader.setListener(new BitmapLoadTask.OnBitmapLoadedListener()
                {
                @Override public void onBitmapLoaded(Bitmap bitmap)
                    {
                    // A null result leaves the empty image in place.
                    if (bitmap != null) updateImage();
                    }

                });
            imageLoader.execute();
            }

        /**
         * Replaces both URI and task as given: a finished task shows its result without loading
         * again, and a null task with a URI triggers a fresh load.
         */
        public void setAttachment(final Uri uri, final BitmapLoadTask task)
            {
            this.imageUri = uri;
            this.imageLoader = task;
            refreshState();
            }

        @Override protected void onFinishInflate()
            {
              super.onFinishInflate();
              this.imageView = findViewById(ViewIds.attachmentImage);
              this.addView = findViewById(ViewIds.attachmentAdd);
              this.deleteView   = findViewById(ViewIds.attachmentDelete);
              // With no URI set yet, this puts the cell in the no-image state: add shown, delete
              // hidden, image cleared.
              refreshState();
            }

        @Override protected void onLayout(boolean changed, int l, int t, int r, int b)
            {
            super.onLayout(changed, l, t, r, b);
            // Only bound changes rebuild the thumbnail, which is sized to the image view's new
            // dimensions.
            if (changed) updateImage();
            }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
            {
               int widthMode = MeasureSpec.getMode(widthMeasureSpec);
               int widthSize = MeasureSpec.getSize(widthMeasureSpec);

               int suggestedMinimumWidth = getSuggestedMinimumWidth();
               // UNSPECIFIED gives attachmentWidth, AT_MOST caps attachmentWidth at the bound, and
               // EXACTLY keeps the spec size.
               switch (widthMode)
                   {
                   case MeasureSpec.UNSPECIFIED:
                       widthSize = suggestedMinimumWidth;
                       break;
                   case MeasureSpec.AT_MOST:
                       widthSize = Math.min(suggestedMinimumWidth, widthSize);
                       break;
                   }

               int suggestedMinimumHeight = getSuggestedMinimumHeight();

               // the height follows the width at the aspect ratio of the minimum size
               double sourceAspect = suggestedMinimumWidth / (double) suggestedMinimumHeight;

            int width =  MeasureSpec.makeMeasureSpec(widthSize,    MeasureSpec.EXACTLY);
            // For a 120×90 attachment under an AT_MOST bound of 100, width is 100 and height is
            // (int)(100 / 1.333…) = 75; both are forced EXACTLY.
            int height = MeasureSpec.makeMeasureSpec((int) (widthSize / sourceAspect),   MeasureSpec.EXACTLY);
               super.onMeasure(width, height);
            }

        public SendMessageAttachmentCell(Context context, AttributeSet attrs, int defStyleAttr)
            {
                 super(context, attrs, defStyleAttr);
            }

        public boolean hasImage()
            {
                return getImageUri() != null;
            }

        public BitmapLoadTask getImageLoader()
            {
                return imageLoader;
            }

        public Uri getImageUri()
            {
                return imageUri;
            }

        /**
         * Overridden to report the attachment dimension resources instead of minHeight or
         * background size, so measuring and loading share one size.
         */
        @Override protected int getSuggestedMinimumHeight()
            {
                return getContext().getResources().getDimensionPixelSize(DimenIds.attachmentHeight);
            }

        @Override protected int getSuggestedMinimumWidth()
            {
                return getContext().getResources().getDimensionPixelSize(DimenIds.attachmentWidth);
            }

        /**
         * Needs inflation to have finished, since addView is found in onFinishInflate; the
         * listener receives this cell rather than the inner add view.
         */
        public void setAddClickListener(final OnClickListener listener)
            {
                addView.setOnClickListener(new OnClickListener()
                    {
                    @Override public void onClick(View view)
                        {
                        listener.onClick(SendMessageAttachmentCell.this);
                        }
                    });
            }

        /**
         * Same contract as setAddClickListener, for the delete control.
         */
        public void setDeleteClickListener(final OnClickListener listener)
            {
                deleteView.setOnClickListener(new OnClickListener()
                    {
                    @Override public void onClick(View view)
                        {
                        listener.onClick(SendMessageAttachmentCell.this);
                        }
                    });
            }

    }
