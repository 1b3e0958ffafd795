package ru.cyneza.photos;

/**
 * The remote photo service, version 5, reached through a Hessian proxy.
 */
public interface PhotoServiceV5 extends TownPhotoService {
}
