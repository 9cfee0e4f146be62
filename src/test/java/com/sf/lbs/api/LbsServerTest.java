package com.sf.lbs.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.sf.Frames;
import com.sf.lbs.api.geocoding.Geocode;
import com.sf.lbs.api.geocoding.RegeocodeQuery;
import com.sf.lbs.api.geocoding.RegeocodeResult;
import com.sf.lbs.api.search.QueryOpt;
import com.sf.lbs.api.search.Search;
import com.sf.lbs.api.search.SearchResult;
import com.solrodor.racingcourier.backend.LocalBackend;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Reverse geocoding and POI search of the SF LBS SDK against the backend stand-in's seeded POIs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LbsServerTest {

    /**
     * The context of an app that ships the SDK's assets/config.properties, the file naming the
     * search and geocoding servers "host:port": here the backend stand-in, by the settings the
     * app reads (racingcourier.server.host and racingcourier.server.port), followed by the path.
     */
    private static Context appWithServers(String path) throws Exception {
        LocalBackend.start();
        String server = System.getProperty("racingcourier.server.host") + ":" + System.getProperty("racingcourier.server.port") + path;
        File apk = File.createTempFile("lbs", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/config.properties"));
            zip.write(("SEARCH_SERVER=" + server + "\nGEOCODE_SERVER=" + server + "\n").getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // Config reads the file once per process, from its first caller's context.
        ReflectionHelpers.setStaticField(com.sf.lbs.api.config.Config.class, "instance", null);
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }

    /** Nearest seeded place first; a point far from every seeded place gets no address. */
    @Test
    public void reverseGeocodingNamesTheSeededPlacesNearThePoint() throws Exception {
        Geocode geocode = new Geocode(appWithServers(""));
        List<RegeocodeResult> results = new CopyOnWriteArrayList<>();
        geocode.setOnGeocodeQueryListener(new Geocode.OnGeocodeQueryListener() {
            @Override
            public void onGeocodeQuery() {
            }

            @Override
            public void onRegeocodeQuery(RegeocodeResult result) {
                results.add(result);
            }
        });
        geocode.regeocodeQuery(new RegeocodeQuery(120.1700, 30.2800, "hangzhou"));
        assertTrue(Frames.await(() -> results.size() == 1));
        assertEquals("西湖文化广场", results.get(0).getRegeocodeAddress().get(0).getName());
        assertEquals("杭州拱墅区西湖文化广场", results.get(0).getRegeocodeAddress().get(0).getAddress());
        assertEquals(1, results.get(0).getRegeocodeAddress().size());

        geocode.regeocodeQuery(new RegeocodeQuery(116.3975, 39.9087, ""));
        assertTrue(Frames.await(() -> results.size() == 2));
        assertTrue(results.get(1).getRegeocodeAddress().isEmpty());
    }

    /** Seeded POIs whose name holds the keyword; a keyword no POI holds finds nothing. */
    @Test
    public void searchFindsTheSeededPoisByName() throws Exception {
        Context app = appWithServers("");
        List<SearchResult> results = new CopyOnWriteArrayList<>();
        Search search = new Search(app, new QueryOpt("区政府", "hangzhou"));
        search.setOnSearchListener((result, errorCode) -> results.add(result));
        search.searchAsyn();
        assertTrue(Frames.await(() -> results.size() == 1));
        assertEquals(1, results.get(0).getData().size());
        assertEquals("滨江区政府", results.get(0).getData().get(0).getName());
        assertEquals(120.2183, results.get(0).getData().get(0).getX(), 1e-9);

        search.setQuery(new QueryOpt("不存在的地点", "hangzhou"));
        search.searchAsyn();
        assertTrue(Frames.await(() -> results.size() == 2));
        assertTrue(results.get(1).getData().isEmpty());

        // A server that answers 404 reaches the listener as a failure.
        List<Integer> errors = new CopyOnWriteArrayList<>();
        Search missing = new Search(appWithServers("/missing"), new QueryOpt("区政府", "hangzhou"));
        missing.setOnSearchListener((result, errorCode) -> errors.add(errorCode));
        missing.searchAsyn();
        assertTrue(Frames.await(() -> errors.size() == 1));
        assertEquals(-1, (int) errors.get(0));
    }
}
