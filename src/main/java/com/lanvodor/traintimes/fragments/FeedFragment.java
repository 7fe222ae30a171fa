/*
 * Lists news feeds and, in the background, downloads each feed's XML, parses it and stores the
 * title and link of its first post on that Feed object so the row can show it. Tapping a row that
 * has a post link opens it with an app that can view the link. FeedReader loops over whatever
 * feeds the adapter already holds when the task runs. RSS feeds are read from their first item
 * element and Atom feeds from their first entry element. Any exception while handling one feed is
 * printed, and the loop moves on to the next feed.
 */
package com.lanvodor.traintimes.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanvodor.traintimes.R;
import com.lanvodor.traintimes.adapters.FeedAdapter;
import com.lanvodor.traintimes.entities.Feed;
import com.lanvodor.traintimes.os.AsyncTask;
import com.lanvodor.traintimes.os.FileDownloader;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FeedFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = FeedFragment.class.getSimpleName();

    ListView feedList;
    FeedAdapter feedAdapter;

    public static FeedFragment getInstance() {
        return new FeedFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_feed, container, false);

        feedList = (ListView) layout.findViewById(R.id.feed_list);

        feedAdapter = new FeedAdapter(getActivity(), R.layout.row_feed);
        feedList.setAdapter(feedAdapter);
        feedList.setOnItemClickListener(this);

        // Starts a new download of every feed each time the view is created.
        new FeedReader().execute();

        return layout;
    }

    class FeedReader extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            // Downloads and parses each feed in the adapter, one after another in list order.
            for (int i = 0; i < feedAdapter.getCount(); i++) {
                Feed feed = feedAdapter.getItem(i);
                FileDownloader downloader = new FileDownloader(feed.getFeedUrl());
                String rss = null;
                try {
                    // Fetches the feed body as a string for the parser below.
                    rss = downloader.execute();

                    DocumentBuilderFactory factory;
                    DocumentBuilder parser;
                    Document rssTree;
                    factory = DocumentBuilderFactory.newInstance();
                    // Don't resolve external entities in downloaded feeds.
                    try {
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    } catch (ParserConfigurationException e) {
                        // The parser doesn't support these features.
                    }
                    parser = factory.newDocumentBuilder();
                    rssTree = parser.parse(new InputSource(new StringReader(rss)));

                    // Try to get an RSS entry...
                    NodeList items = rssTree.getElementsByTagName("item");
                    // Only the first post is used; a feed with neither item nor entry elements
                    // keeps its post details unchanged.
                    if (items.getLength() > 0) {
                        Node item = items.item(0);
                        NodeList feedAttributes = item.getChildNodes();
                        String title = null;
                        String link = null;
                        // Stops looking once both title and link are found; anything not found
                        // stays null when passed to setPostDetails.
                        for (int j = 0; j < feedAttributes.getLength() && (title == null || link == null); j++) {
                            if (feedAttributes.item(j).getNodeName().equals("title")) {
                                // A title element with no child node throws here, which is caught
                                // below and skips the rest of that feed.
                                title = feedAttributes.item(j).getFirstChild().getNodeValue(); // text is in a nested text node
                            }
                            if (feedAttributes.item(j).getNodeName().equals("link")) {
                                link = feedAttributes.item(j).getFirstChild().getNodeValue();
                            }
                        }
                        feed.setPostDetails(title, link);
                    } else {
                        // Try to get an ATOM entry...
                        items = rssTree.getElementsByTagName("entry");
                        if (items.getLength() > 0) {
                            Node item = items.item(0);
                            NodeList feedAttributes = item.getChildNodes();
                            String title = null;
                            String link = null;
                            for (int j = 0; j < feedAttributes.getLength() && (title == null || link == null); j++) {
                                if (feedAttributes.item(j).getNodeName().equals("title")) {
                                    title = feedAttributes.item(j).getFirstChild().getNodeValue(); // text is in a nested text node
                                }
                                if (feedAttributes.item(j).getNodeName().equals("link")) {
                                    // In Atom the link is taken from the href attribute, not from
                                    // text content.
                                    link = feedAttributes.item(j).getAttributes().getNamedItem("href").getNodeValue();
                                }
                            }
                            feed.setPostDetails(title, link);
                        }
                    }
                    // Reports progress after each feed, and onProgressUpdate then refreshes the
                    // list so rows update as each feed is parsed.
                    publishProgress();
                } catch (Exception e) {
                    // If anything breaks, just move on.
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            feedAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Feed feed = feedAdapter.getItem(position);
        // Rows without a parsed post URL do nothing when tapped.
        if (feed.getPostUrl() != null) {
            // An ACTION_VIEW intent with the post URI lets the system choose an app that can open
            // the link.
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(feed.getPostUrl()));
            startActivity(browser);
        }
    }
}
