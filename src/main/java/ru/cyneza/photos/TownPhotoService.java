package ru.cyneza.photos;

/**
 * Предоставляет удобный интерфейс для получения списка с подробной информацией
 * о фотографиях
 */
public interface TownPhotoService extends AdvancedPhotoService {

    /**
     * Возвращает URL заданной фотографии
     *
     * @param id Уникальный идентификатор фотографии
     * @return Адрес фотографии
     */
    String getPhotoUrl(long id);

    /**
     * Возвращает количество слоёв для которых возможно наличие фотографий
     *
     * @return Количество слоёв
     */
    int getLayersCount();

    /**
     * Возвращает информацию по фотографиям, находящимся внутри
     * заданного квадрата.
     *
     * @param townId     Номер города
     * @param left       Минимальная долгота
     * @param bottom     Минимальная широта
     * @param right      Максимальная долгота
     * @param top        Максимальная широта
     * @param layer      Номер слоя (вид аттракциона или инфраструктуры)
     * @return Информация по фотографиям
     */
    Object getPhotos(long townId, double left, double bottom,
                         double right, double top, int layer);
}
