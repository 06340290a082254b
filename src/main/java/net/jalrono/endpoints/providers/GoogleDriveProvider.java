package net.jalrono.endpoints.providers;

public class GoogleDriveProvider extends GETProvider {

    @Override
    String getSourceUrl() {
        return "https://docs.google.com/document/d/13lW4im07HsaBTX4WdvDuKb61j9FN4Ux2rNI3tb3fFWU/export?format=txt";
    }

}
