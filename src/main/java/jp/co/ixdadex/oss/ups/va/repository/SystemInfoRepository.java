/*
 * Converts SystemInfoEntity objects to and from CSV text with opencsv. The class carries no state,
 * and each method creates its own opencsv object per call. The caller opens and closes the Reader
 * or Writer.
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

import jp.co.ixdadex.oss.ups.va.entity.SystemInfoEntity;

public class SystemInfoRepository {
	
	/**
	 * Writes one CSV record per bean, with columns taken from SystemInfoEntity's opencsv mapping;
	 * bean conversion failures are reported as CsvException subclasses.
	 */
	public void write(Writer writer, List<SystemInfoEntity> beans) throws CsvException {
		
		StatefulBeanToCsv<SystemInfoEntity> beanToCsv  = new StatefulBeanToCsvBuilder<SystemInfoEntity>(writer).build();
		beanToCsv.write(beans);
	}
	
	/**
	 * Reads all remaining records into a new list of SystemInfoEntity, mapping columns to fields
	 * by the entity's opencsv mapping.
	 */
	public List<SystemInfoEntity> read(Reader reader) throws CsvException {
		
		CsvToBean<SystemInfoEntity> csvToBean = new CsvToBeanBuilder<SystemInfoEntity>(reader)
		                   .withType(SystemInfoEntity.class)
		                   .build();
		
		return csvToBean.parse();
	}

}
