package ru.cyneza.photos;

/**
 * Both URL getters resolve from the same PhotoKey; sendPhotos takes all upload data from one
 * PhotoBean.
 */
public interface PhotoService {

	/**
	 * Получить URL фотографии
	 * @param key идентификатор фотографии
	 * @return url фотографии
	 */
    String getPhoto(PhotoKey key);

	/**
	 * Получить URL уменьшенной копии фотографии
	 * @param key идентификатор фотографии
	 * @return url уменьшенной копии фотографии
	 */
    String getPhotoThumbnail(PhotoKey key);

    /**
     * Загрузка файлов
     */
	void sendPhotos(PhotoBean pb);
}
