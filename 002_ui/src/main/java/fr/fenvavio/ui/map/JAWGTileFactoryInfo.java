package fr.fenvavio.ui.map;

import java.awt.geom.Point2D;

import org.jxmapviewer.viewer.GeoPosition;
import org.jxmapviewer.viewer.TileFactoryInfo;
import org.jxmapviewer.viewer.util.GeoUtil;

/**
 * Tiles come from the static map endpoint, each one asked for as a map centred on the tile.
 */
public class JAWGTileFactoryInfo extends TileFactoryInfo {
    private static final int MAX_ZOOM = 19;
    private final String accessToken;

    public JAWGTileFactoryInfo() {
        this("OpenStreetMap", "https://api.jawg.io/static");
    }

    public JAWGTileFactoryInfo(String name, String baseURL) {
        this(name, baseURL, defaultAccessToken());
    }

    public JAWGTileFactoryInfo(String name, String baseURL, String accessToken) {
        // Zoom 0 to 19, 256-pixel tiles.
        super(name, 0, MAX_ZOOM, MAX_ZOOM, 256, true, true, baseURL,
                "x", "y", "z");
        this.accessToken = accessToken;
    }

    private static String defaultAccessToken() {
        // The system property wins over the environment variable. If neither is set, the token is
        // null and the URL ends in "null".
        String token = System.getProperty("jawg.accesstoken");
        return token != null ? token : System.getenv("JAWG_ACCESS_TOKEN");
    }

    @Override
    public String getTileUrl(int x, int y, int zoom) {
        // x and y are tile indices: the map asked for is centred on the tile, at the service's zoom
        // (0 shows the whole world, the viewer's zoom counts the other way) and the tile's size.
        int size = getTileSize(zoom);
        GeoPosition center = GeoUtil.getPosition(new Point2D.Double((x + 0.5) * size, (y + 0.5) * size), zoom, this);
        String url = this.baseURL +"?zoom="+(getTotalMapZoom() - zoom)+"&center="+center.getLatitude()+","+center.getLongitude()+"&size="+size+"x"+size+"&layer=jawg-dark&format=png&access-token="+accessToken;
        return url;
    }

    @Override
    public String getAttribution() {
        return "© OpenStreetMap contributors";
    }

    @Override
    public String getLicense() {
        return "Creative Commons Attribution-ShareAlike 2.0"; 
    }
}
