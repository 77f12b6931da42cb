/*
 * Extends the dataset render DTO so it can serve as a dataset definition: the item count comes
 * from getItemcount, single values are computed by DatasetService, and the complex mode is read
 * from the number range and unit, with standard as the fallback.
 */
package at.letto.questionservice.service;

import at.letto.globalinterfaces.LettoDatasetDefinition;
import at.letto.math.calculate.CalcErgebnis;
import at.letto.math.einheiten.ZielEinheit;
import at.letto.question.dto.DatasetrenderDTO;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.NoArgsConstructor;

@NoArgsConstructor
public class LettoDataset extends DatasetrenderDTO implements LettoDatasetDefinition {

	@JsonIgnore
	public int getNumber_of_items() {
		return getItemcount();
	}

	public CalcErgebnis getWert(int idx) {
		return DatasetService.getWert(this, idx);
	}

	public boolean changeDataset(String itemNr, String newValue, boolean correct) {
		return false;
	}

	@Override
	public void setItems(String _items) {
		if (_items == null) _items = "";
		if (items == null) items = "";
		items = _items;
		// The derived dataset_items would still describe the old string, so it is cleared whenever
		// items are replaced.
		dataset_items = null;
	}

	@Override
	@JsonIgnore
	public ZielEinheit.COMPLEXMODE getComplexMode() {
		try {
			ZahlenBereich zb = new ZahlenBereich(getZahlenbereich(), getEinheit());
			if (zb != null) return zb.cm;
		} catch (Exception ex) {
		}
		return ZielEinheit.COMPLEXMODE.standard;
	}
}
