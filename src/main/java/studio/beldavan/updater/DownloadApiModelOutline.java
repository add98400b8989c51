package studio.beldavan.updater;

public final class DownloadApiModelOutline {}
