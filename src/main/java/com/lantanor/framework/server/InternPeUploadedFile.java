package com.lantanor.framework.server;

import com.lantanor.faces.structs.PeUploadedFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadBase;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.util.LimitedInputStream;

/**
 * Classe utilizada pelo servlet para converter o {@link FileItem}
 * para um arquivo de {@link PeUploadedFile}
 * 
 *
 */
class InternPeUploadedFile
		extends
			PeUploadedFile {
		
	private static final long serialVersionUID = 1L;
	
	/**
	 * Item do upload
	 */
	private FileItem item;
	
	/**
	 * Nome do arquivo
	 */
	private String fileName;
	
	/**
	 * Tamanho máximo do arquivo 
	 */
	private int fileSizeMax;
	
	
	/**
	 * Construtor protegido
	 * 
	 * @param item
	 * @param fileSizeMax
	 * 
	 */
	protected InternPeUploadedFile(FileItem item, int fileSizeMax) {
		super();
		this.item = item;
		this.fileSizeMax = fileSizeMax;
	}

	
	/*
	 * (non-Javadoc)
	 * @see com.lantanor.faces.structs.PeUploadedFile#getInputStream()
	 */
	public InputStream getInputStream() throws IOException {
		
		final String fileName = getFileName();
		final InputStream istream = item.getInputStream();
		
		// Cria um limitador do inputStream de acordo com fileSizeMax
		if (fileSizeMax != -1)
			return new LimitedInputStream(istream, fileSizeMax) {
				
				@Override
				protected void raiseError(long pSizeMax, long pCount)
						throws IOException {
					// The underlying stream is closed before throwing, so an oversized upload does
					// not leave the item's stream open.
					istream.close();
					FileUploadException e = new FileUploadBase.FileSizeLimitExceededException(
							"The file " + fileName
									+ " exceeds its maximum permitted  size of " + pSizeMax
									+ " characters.",
							pCount, pSizeMax);
					// The size error is wrapped in an IOException so it passes through the
					// IOException-only signature of read().
					throw new FileUploadBase.FileUploadIOException(e);
				}		
			};
		else
			return istream;
	}


	/*
	 * (non-Javadoc)
	 * @see com.lantanor.faces.structs.PeUploadedFile#getContentType()
	 */
	public String getContentType() {
		return item.getContentType();
	}


	/*
	 * (non-Javadoc)
	 * @see com.lantanor.faces.structs.PeUploadedFile#getFileName()
	 */
	public String getFileName() {
		
		// The name is computed once and cached. A null item name makes the lastIndexOf call throw
		// NullPointerException.
		if (fileName == null) { 			
		    String result = item.getName();
		    // Both / and \ separators are removed, since some browsers send the full client path;
		    // for example "C:\a\b.txt" becomes "b.txt".
		    int lastIndex = result.lastIndexOf("/");
		    if (lastIndex != -1)
		    {
		        result = result.substring(lastIndex + 1);
		    }
		    lastIndex = result.lastIndexOf("\\");
		    if (lastIndex != -1)
		    {
		        result = result.substring(lastIndex + 1);
		    }	    
		    fileName = result;
		}
		
		return fileName;
	}


	/*
	 * (non-Javadoc)
	 * @see com.lantanor.faces.structs.PeUploadedFile#getSize()
	 */
	public long getSize() {
		return item.getSize();
	}


	/*
	 * (non-Javadoc)
	 * @see com.lantanor.faces.structs.PeUploadedFile#write(java.io.File)
	 */
	public void write(File file) throws Exception {
		
		item.write(file);
	}


	/*
	 * (non-Javadoc)
	 * @see com.lantanor.faces.structs.PeUploadedFile#delete()
	 */
	public void delete() {
		item.delete();
	}	
}
