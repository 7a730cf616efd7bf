/*
 * Converts ModeInfoEntity objects to and from CSV text with opencsv. The class keeps no state
 * between calls, and each method builds its own opencsv object. Opening and closing the Reader or
 * Writer stays with the caller.
 */
package jp.co.ixdadex.oss.ups.va.repository;

import com.opencsv.bean.CsvToBean;
import com.opencsv.bean.CsvToBeanBuilder;
import com.opencsv.bean.StatefulBeanToCsv;
import com.opencsv.bean.StatefulBeanToCsvBuilder;
import com.opencsv.exceptions.CsvException;

import java.io.Reader;
import java.io.Writer;
import java.util.List;

import jp.co.ixdadex.oss.ups.va.entity.ModeInfoEntity;

public class ModeInfoRepository {
	
	/**
	 * Emits one CSV record per bean, with columns taken from ModeInfoEntity's opencsv mapping;
	 * bean conversion failures surface as CsvException subclasses.
	 */
	public void write(Writer writer, List<ModeInfoEntity> beans) throws CsvException {
		
		StatefulBeanToCsv<ModeInfoEntity> beanToCsv  = new StatefulBeanToCsvBuilder<ModeInfoEntity>(writer).build();
		beanToCsv.write(beans);
	}
	
	/**
	 * Reads all remaining records into a new list of ModeInfoEntity, binding each column to a
	 * field through the entity's opencsv mapping.
	 */
	public List<ModeInfoEntity> read(Reader reader) throws CsvException {
		
		CsvToBean<ModeInfoEntity> csvToBean = new CsvToBeanBuilder<ModeInfoEntity>(reader)
		                   .withType(ModeInfoEntity.class)
		                   .build();
		
		return csvToBean.parse();
	}

}
