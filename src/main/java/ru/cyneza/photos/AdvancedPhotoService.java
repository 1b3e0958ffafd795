package ru.cyneza.photos;

/**
 * Предоставляет удобный интерфейс для получения списка с подробной информацией
 * о фотографиях
 */
public interface AdvancedPhotoService extends PhotoService {

    /**
     * Возвращает URL одной из фотографий, входящей в группу
     *
     * @param key      Идентификатор группы фотографий
     * @param photoIdx Индекс фотографии в группе (начинается с нуля)
     * @return URL очередной фотографии
     */
    String getPhoto(PhotoKey key, int photoIdx);

    /**
     * Возвращает количество фотографий в группе
     *
     * @param key Идентификатор группы фотографий
     * @return Количество фотографий
     */
    int getPhotoCount(PhotoKey key);
}
