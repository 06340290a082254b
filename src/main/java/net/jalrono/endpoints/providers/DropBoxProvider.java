package net.jalrono.endpoints.providers;

public class DropBoxProvider extends GETProvider {

    @Override
    String getSourceUrl() {
        return "https://www.dropbox.com/s/o4eicap49h5jzcj/API%20endpoints.txt?dl=1";
    }

}
