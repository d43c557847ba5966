package com.velnodex.android.hls.analytic.advert;

import com.velnodex.android.hls.analytic.Constant;
import com.velnodex.util.YoLog;
import com.velnodex.util.event.Event;
import com.velnodex.util.event.EventListener;
import com.velnodex.util.net.HttpConnection;
import com.velnodex.util.net.HttpRequest;
import com.velnodex.util.net.HttpResponse;

/**
 * Represents a static resource related to a creative. When using the resource from a skin or
 * interactive unit, call fetchResource on it to download and get its byte data.
 */
public class StaticResource extends Resource
{
        //----------------------------------------------------------------------------------------------------------------

        private final String mCreativeType;
        /**
         * Stays null until a successful fetch.
         */
        private byte[] mByteData = null;
        private final String mUrl;

        //----------------------------------------------------------------------------------------------------------------

        public StaticResource(String creativeType, String url, boolean prefetch)
        {
            super(prefetch);
            mCreativeType = creativeType;
            mUrl = url;
        }

        @Override
        public void fetchResource(final EventListener<Resource> listener)
        {
            // The download happens only when the resource was marked for prefetch and has no data
            // yet. Data already held is handed to the listener at once; for a resource not marked
            // for prefetch nothing is requested and the listener is not called.
            if (this.mPrefetch && this.mByteData == null)
            {

                HttpRequest req = new HttpRequest(this.mUrl);
                final StaticResource resource = this;
                HttpConnection.get(req, new EventListener<HttpResponse>()
                {
                    @Override
                    public void handle(Event<HttpResponse> event)
                    {
                        HttpResponse res = event.getPayload();
                        if (res.isFailed())
                        {
                            YoLog.e(Constant.getLogTag(), "Request failed, url: " + mUrl + ", status: "
                                    + res.getStatus() + ", error: " + res.getErrorCode());
                        }
                        else
                        {
                            // Data is stored only on success. On failure it stays null, so a later
                            // call will request it again.
                            mByteData = res.getContent();
                        }

                        // The listener is called after both success and failure, so it must check
                        // getByteData for null.
                        listener.handle(new Event<Resource>(resource));
                    }
                });
            }
            else if (this.mByteData != null)
            {
                listener.handle(new Event<Resource>(this));
            }
        }

        /**
         * Returns the static resource's MIME type
         *
         * @return the MIME type of the static resource.
         */
        public String getCreativeType()
        {
            return mCreativeType;
        }

        /* (non-Javadoc)
         * @see com.velnodex.android.hls.analytic.advert.Resource#getUrl()
         */

        @Override
        public String getUrl()
        {
            return mUrl;
        }

        /* (non-Javadoc)
         * @see com.velnodex.android.hls.analytic.advert.Resource#getByteData()
         */

        @Override
        public byte[] getByteData()
        {
            return mByteData;
        }

        /* (non-Javadoc)
         * @see com.velnodex.android.hls.analytic.advert.Resource#getStringData()
         */

        @Override
        public String getStringData()
        {
            // Static resources hold bytes only; string data is always null.
            return null;
        }


}
