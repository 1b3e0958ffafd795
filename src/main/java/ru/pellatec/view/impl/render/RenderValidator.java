package ru.pellatec.view.impl.render;

import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import ru.pellatec.impl.style.StyledLayer;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.TownListener;

/**
 * Tracks which layer indices to render: base layers first, then whatever has been rendered before.
 */
public class RenderValidator implements TownListener {

	/**
	 * These are layer ids. baseLayers stores list positions instead.
	 */
	private List<Integer> baseLayersId = Arrays.asList(1, 13, 15);
	private TreeSet<Integer> baseLayers = new TreeSet<Integer>();
	private TreeSet<Integer> lastTimeRendered = new TreeSet<Integer>();
	private TreeSet<Integer> layersToRender = new TreeSet<Integer>();

	public RenderValidator() {
		Configuration.addTownListener(this); // добавляем себя в слушатели
		// изменений загрузки карты, чтобы начать
		// работу с этой картой сразу после
		// загрузки
		// но метод вызывается не всегда, поэтому надо проверить еще и это
		if (!Configuration.isLoading()) {
			// When loading has already finished the listener will not fire, so the list is built
			// here.
			onTownGeometryLoaded();
		}
	}

	@Override
	public void onTownGeometryLoaded() {
		// необходимо считать список залитых слоев для базовых подложек, чтобы не
		// вычислять каждый раз
		List<StyledLayer> baseSpatialLayers = Configuration.getMap()
				.getAllLayerStyles();
		baseLayers.clear();
		for (int i = 0; i < baseSpatialLayers.size(); i++) {
			// если это базовый слой - добавляем в список базовых слоев
			if (baseLayersId.contains(baseSpatialLayers.get(i).getLayerId())) {
				// Stores the position i in the style list, not the layer id.
				baseLayers.add(i);
			}
		}
	}

	/**
	 * Checks the current render set, not baseLayers.
	 */
	public boolean isLayerToRender(int layerIndex) {
		return layersToRender.contains(layerIndex);
	}

	public boolean isLast(int layerIndex) {
		// An empty set makes every layer last. Otherwise it is any index at or above the highest,
		// e.g. with {2,5} both 5 and 7 are last.
		return (layersToRender.size() == 0)
				|| (layerIndex >= layersToRender.last());
	}

	// Reset state - rendered layers saved if not the first time
	public void reset() {
		layersToRender.clear();
		// base layers the first time, otherwise the layers rendered last time
		if (lastTimeRendered.size() == 0) {
			layersToRender.addAll(baseLayers);
		} else {
			layersToRender.addAll(lastTimeRendered);
		}
	}

	public void layerRendered(int layerIndex) {
		// Never cleared, so the set only grows. After the first render, reset uses it instead of
		// the base layers.
		lastTimeRendered.add(layerIndex);
	}

}
