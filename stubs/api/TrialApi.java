// Stand-in for the trial server's client: the licence server always refuses, so every request fails.
package api;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;

import java.io.IOException;

import app.billing.model.PurchaseInfo;

public class TrialApi {
    private final String rootUrl;

    TrialApi(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public Requests requests() {
        return new Requests();
    }

    public class Requests {
        public Submit submit(PurchaseInfo content) {
            return new Submit();
        }

        public class Submit {
            /**
             * Nothing is sent in this stub: every execute throws an IOException naming the root
             * URL, whereas a Google API client request sends the call over HTTP and parses the
             * reply.
             */
            public PurchaseInfo execute() throws IOException {
                throw new IOException("The trial server at " + rootUrl + " refused the request");
            }
        }
    }

    public static class Builder {
        private String rootUrl;

        public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
        }

        public Builder setApplicationName(String name) {
            return this;
        }

        public Builder setRootUrl(String rootUrl) {
            this.rootUrl = rootUrl;
            return this;
        }

        public TrialApi build() {
            return new TrialApi(rootUrl);
        }
    }
}
