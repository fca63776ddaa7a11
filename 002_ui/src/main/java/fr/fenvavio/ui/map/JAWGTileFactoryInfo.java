package fr.fenvavio.ui.map;

import org.jxmapviewer.viewer.TileFactoryInfo;

/**
 * Tiles come from the static map endpoint, with x and y sent as the map centre.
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
        String url = this.baseURL +"?zoom="+zoom+"&center="+x+","+y+"&size=400x300&layer=jawg-dark&format=png&access-token="+accessToken;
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
