package unnamed;

import com.talreria.open.util.FileUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app-update helper's HTTP: the check's answer and the package download. url is the address
 * the page gave, used for the package when the check's answer names none.
 */
public final class UpdateHttpService {
    private static final OkHttpClient client = new OkHttpClient();

    public final String url;

    public UpdateHttpService(String url) {
        this.url = url;
    }

    private static Response fetch(String url) throws IOException {
        Response response = client.newCall(new Request.Builder().url(url).build()).execute();
        if (!response.isSuccessful() || response.body() == null) {
            response.close();
            throw new IOException("HTTP " + response.code() + " " + url);
        }
        return response;
    }

    public String get(String url) throws IOException {
        try (Response response = fetch(url)) {
            return response.body().string();
        }
    }

    public void download(String url, File target) throws IOException {
        try (Response response = fetch(url)) {
            FileUtils.copyFile(response.body().byteStream(), target);
        }
    }
}
