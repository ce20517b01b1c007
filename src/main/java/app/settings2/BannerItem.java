package app.settings2;

/**
 * One slide of a home-page banner: its image and the link it opens.
 */
public class BannerItem {

    private String image;
    private String url;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
