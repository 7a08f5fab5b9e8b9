package com.alibaba.wukong.im;

public interface UploadListener {

    /**
     * Submit l'image, le téléchargement de l'avance
     */
    void onProgress(String fileId, int offset, int currentEnd, int totalLength);

    /**
     * La rondelle réussi à la fin à télécharger l'image
     */
    void onFinished(String fileId, String mediaId);

    /**
     * Erreur en téléchargeant de l'image
     */
    void onError(String fileId, int code, String errorMsg);
}
