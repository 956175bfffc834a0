/*
 * Read-only queries for template features: figure, clothes, hair, face and animal detection, sky
 * changing, and sound.
 */
package com.velvador.photostudio.models;

public interface TemplateIcons
{
	boolean hasFigureDetection();
	boolean hasCatDetection();
	boolean hasClothesDetection();
	boolean hasDogDetection();
	boolean hasAnimalDetection();
	boolean hasFaceDetection();
	boolean hasHairDetection();
	boolean isSkyChanger();
	boolean hasAnyAnimalDetection();
	boolean hasSound();
}
